/*
 * Tracks a finished step under STEP_COMPLETION, with the step's name as its param.
 */
package com.rendatix.tsdk.track;

public class StepCompletionEvent extends TrackEvent {
    public StepCompletionEvent() {
        super("STEP_COMPLETION");
    }

    public void setStepName(String stepName) {
        params.put("stepName", stepName);
    }
}

/*
 * Tracks tutorial completion under TUTORIAL_COMPLETION, keeping the step's name as its param.
 */
package com.rendatix.tsdk.track;

public class TutorialCompletionEvent extends TrackEvent {
    public TutorialCompletionEvent() {
        super("TUTORIAL_COMPLETION");
    }

    public void setStepName(String stepName) {
        params.put("stepName", stepName);
    }
}

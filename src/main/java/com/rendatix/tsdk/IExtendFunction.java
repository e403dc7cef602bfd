/*
 * Named actions that a component runs on request and answers through Callback;
 * Platform.doExtendAction routes them by component name.
 */
package com.rendatix.tsdk;

public interface IExtendFunction {
    void doAction(Callback callback, String action, String... args);

    interface Callback {
        void onSuccess(String data);

        void onError(int code, String message);
    }
}

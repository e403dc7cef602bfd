/*
 * Component login; Platform.login records the user passed to onSuccess as its current user.
 */
package com.rendatix.tsdk;

public interface ILogin {
    void login(Callback callback, boolean exchangeSession);

    interface Callback {
        void onSuccess(UserInfo user);

        void onError(int code, String message);
    }
}

package com.jaldedex.jlsdk;

import android.app.Activity;
import android.content.Intent;

/** Entry point of the login SDK: keeps the app info and runs the login screen. */
public class SDKManager {
    private static final SDKManager INSTANCE = new SDKManager();
    private static OnLoginProcessListener loginListener;
    /** The login screen now open, so that a newer one can close it (one login screen at a time). */
    static Activity loginScreen;
    private JLAppInfo appInfo;

    public interface OnLoginProcessListener {
        /** code 0 with the account on success; never -1, which the game treats as "restart". */
        void finishLoginProcess(int code, JLAccountInfo accountInfo);
    }

    public static SDKManager getInstance() {
        return INSTANCE;
    }

    public void Init(Activity activity, JLAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public JLAppInfo getAppInfo() {
        return appInfo;
    }

    /** Opens the login screen; its outcome goes to listener once. */
    public static void Login(Activity activity, String channel, OnLoginProcessListener listener) {
        loginListener = listener;
        Intent intent = new Intent(activity, DetailedFragment.class);
        intent.putExtra("demo", "login");
        activity.startActivity(intent);
    }

    static void finishLogin(int code, JLAccountInfo accountInfo) {
        OnLoginProcessListener listener = loginListener;
        loginListener = null;
        if (listener != null) {
            listener.finishLoginProcess(code, accountInfo);
        }
    }
}

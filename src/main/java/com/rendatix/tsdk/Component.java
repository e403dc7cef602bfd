package com.rendatix.tsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plug-in that Platform drives: it gets the game's activity, its lifecycle calls and a setup step.
 */
public abstract class Component {
    /**
     * The game's activity, given by Platform.setup before onCreate.
     */
    protected Activity activity;
    private final String name;

    public Component(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public abstract void onTSDKSetup(AppInfo appInfo, SetupCallback callback);

    /**
     * Asked when the player leaves the game; callback.onSuccess allows the exit.
     */
    public abstract boolean onBeforeExit(Platform.ExitCallback callback);

    /**
     * Posts this component's login data to the service host and answers the platform's user.
     */
    protected void exchangeSession(final ILogin.Callback callback, final JSONObject data) {
        final Platform platform = Platform.getInstance();
        JSONObject body = platform.appParams();
        try {
            body.put("sdkType", name);
            body.put("data", data);
        } catch (JSONException e) {
            callback.onError(-2, "read json fail.");
            return;
        }
        platform.call("user", "exchange", body, new Platform.Answer() {
            @Override
            public void onData(JSONObject answer) {
                UserInfo user = new UserInfo();
                user.openId = answer.optInt("openId");
                user.session = answer.optString("session");
                user.timestamp = answer.optLong("timestamp");
                user.sign = answer.optString("sign");
                user.thirdProfile.put("loginType", data.optString("loginType"));
                callback.onSuccess(user);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public interface SetupCallback {
        void onSuccess();

        void onError(int code, String message);
    }
}

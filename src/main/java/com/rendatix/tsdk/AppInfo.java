package com.rendatix.tsdk;

import org.json.JSONObject;

/**
 * The app's info as the service host answers it at setup.
 */
public class AppInfo {
    private final int appId;
    private final int rechargeRate;

    AppInfo(JSONObject data) {
        appId = data.optInt("appId");
        rechargeRate = data.optInt("rechargeRate");
    }

    public int getAppId() {
        return appId;
    }

    public int getRechargeRate() {
        return rechargeRate;
    }
}

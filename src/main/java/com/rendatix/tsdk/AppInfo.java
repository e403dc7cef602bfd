package com.rendatix.tsdk;

import org.json.JSONObject;

/**
 * The app's info as the service host answers it at setup.
 */
public class AppInfo {
    private final int rechargeRate;

    AppInfo(JSONObject data) {
        rechargeRate = data.optInt("rechargeRate");
    }

    public int getRechargeRate() {
        return rechargeRate;
    }
}

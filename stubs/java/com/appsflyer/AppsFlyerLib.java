package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution service (the served versions lack setUseHTTPFalback):
 * it keeps the Android id, the dev key and the events it is given, and prints each event.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String androidId;
    private String devKey;
    private boolean useHttpFallback;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void setUseHTTPFalback(boolean useHttpFallback) {
        this.useHttpFallback = useHttpFallback;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String event = eventValues == null ? eventName : eventName + " " + eventValues;
        events.add(event);
        System.out.println("[appsflyer] " + event);
    }

    public String getDevKey() {
        return devKey;
    }

    public List<String> getEvents() {
        return events;
    }
}

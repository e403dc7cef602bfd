/*
 * Builds the process-wide setup before any activity runs: onCreate makes four SDK application
 * helpers, each bound to this Application, and starts each one at once, then activates AppMetrica
 * and turns on its activity tracking. The IApplication getters hand off to the Google helper, so
 * they return the analytics objects it built during onCreate.
 */
package com.tallaria.ageofkings;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rendatix.tsdk.baoruite.BaoruiteApplication;
import com.rendatix.tsdk.plugin.appsflyer.AppsFlyerApplication;
import com.rendatix.tsdk.plugin.flurry.FlurryApplication;
import com.rendatix.tsdk.plugin.google.GoogleApplication;
import com.rendatix.tsdk.plugin.google.IApplication;
import com.yandex.metrica.YandexMetrica;

/**
 *代理模式
 */
public class CommonApplication extends Application implements IApplication {

    /**
     * These fields are only assigned in onCreate. After that only googleApplication is read, by
     * both getters, so calling those getters before onCreate would dereference null.
     */
    GoogleApplication googleApplication;
    FlurryApplication flurryApplication;
    AppsFlyerApplication appsFlyerApplication;
    BaoruiteApplication baoruiteApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each helper is built and its onCreate called straight away, in the fixed order Google,
        // Flurry, AppsFlyer, Baoruite.
        googleApplication = new GoogleApplication(this);
        googleApplication.onCreate();

        flurryApplication = new FlurryApplication(this);
        flurryApplication.onCreate();

        appsFlyerApplication = new AppsFlyerApplication(this);
        appsFlyerApplication.onCreate();

        baoruiteApplication = new BaoruiteApplication(this);
        baoruiteApplication.onCreate();

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), "00000000-0000-4000-8000-000000000000");
        YandexMetrica.enableActivityAutoTracking(this);
    }


    /**
     * 代理IApplication接口实现
     */
    @Override
    public GoogleAnalytics getAnalytics() {
        return googleApplication.getAnalytics();
    }

    @Override
    public Tracker getTracker() {
        return googleApplication.getTracker();
    }
}

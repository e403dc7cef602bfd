/*
 * Sets up Google Analytics when the application is created. It gets the GoogleAnalytics instance
 * for the wrapped or own application and builds a Tracker from the "tsdk_tracking_id" manifest
 * meta-data. It then turns on exception reporting and advertising-ID collection. Both objects are
 * kept in static fields behind the IApplication getters, so they stay null until onCreate runs.
 */
package com.rendatix.tsdk.plugin.google;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleApplication extends Application implements IApplication {

    private Application realApp;

    /**
     * Static, so any instance's getters return the objects set by whichever instance ran onCreate.
     */
    private static GoogleAnalytics analytics;

    private static Tracker tracker;

    @Override
    public GoogleAnalytics getAnalytics() {
        return analytics;
    }

    @Override
    public Tracker getTracker() {
        return tracker;
    }

    public GoogleApplication() {
        this.realApp = this;
    }

    public GoogleApplication(Application app) {
        this.realApp = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        analytics = GoogleAnalytics.getInstance(realApp);

        ApplicationInfo info = null;
        try {
            info = realApp.getPackageManager().getApplicationInfo(realApp.getPackageName(), PackageManager.GET_META_DATA);
            String tracking_id = info.metaData.getString("tsdk_tracking_id");
            tracker = analytics.newTracker(tracking_id);
        } catch (Exception e) {
            // On failure the tracker keeps its previous value, which is null if never set, and
            // both enable calls are skipped.
            return;
        }
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
    }
}

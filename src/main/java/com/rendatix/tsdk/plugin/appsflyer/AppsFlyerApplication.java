/*
 * Starts AppsFlyer tracking when the application is created. It reads the developer key from the
 * "Dev_Key" manifest meta-data and gives the library the device's Android ID before tracking
 * starts. The constructor that takes an Application lets another application object supply the
 * context used for these lookups.
 */
package com.rendatix.tsdk.plugin.appsflyer;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;

/**
 * 支持appsflyer统计的扩展Application
 */
public class AppsFlyerApplication extends Application {

    /**
     * Supplies the package manager, package name and content resolver used below; it is this
     * object unless another Application is passed in.
     */
    private Application realApp;

    public AppsFlyerApplication() {
        this.realApp = this;
    }

    public AppsFlyerApplication(Application app) {
        this.realApp = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationInfo info = null;
        try {
            info = realApp.getPackageManager().getApplicationInfo(realApp.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // If the package meta-data can't be read, neither the Android ID nor tracking is set
            // up.
            return;
        }

        String android_id = Settings.Secure.getString(realApp.getContentResolver(),Settings.Secure.ANDROID_ID);

        String devkey = info.metaData.getString("Dev_Key");

        // The Android ID is handed to the library before tracking starts on the next line.
        AppsFlyerLib.getInstance().setAndroidIdData(android_id);
        AppsFlyerLib.getInstance().startTracking(realApp, devkey);
    }
}

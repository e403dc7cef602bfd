package com.jaldedex.jlsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.vk.sdk.VKSdk;

public class Constant {
    /** The device id (ANDROID_ID), sent as idfa on registration. */
    public static String Idstr = "";
    /** The login server URL, from the application meta-data jlsdk_server. */
    public static String server;

    /** Runs from Application.onCreate: device id, server URL, VK SDK. */
    public static void getinit(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Idstr = id == null ? "" : id;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            server = meta == null ? null : meta.getString("jlsdk_server");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        VKSdk.initialize(context);
    }
}

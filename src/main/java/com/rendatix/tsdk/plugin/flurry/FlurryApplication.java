/*
 * Initializes the Flurry agent when the application is created, using the key from the
 * "flurry_app_key" manifest meta-data and the application context of the wrapped or own
 * application. The builder enables logging at INFO level and pulse, keeps sessions alive for 5000
 * ms, and leaves uncaught-exception capture off.
 */
package com.rendatix.tsdk.plugin.flurry;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

public class FlurryApplication extends Application {

  private Application realApp;

  /**
   * Listener handed to the agent builder; session start triggers nothing here.
   */
  public FlurryAgentListener flurryAgentListener = new FlurryAgentListener() {
    @Override
    public void onSessionStarted() {

    }
  };

  public FlurryApplication() {
    this.realApp = this;
  }

  public FlurryApplication(Application app) {
    this.realApp = app;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    String apiKey = null;
    try {
      ApplicationInfo info = realApp.getPackageManager().getApplicationInfo(realApp.getPackageName(),PackageManager.GET_META_DATA);
      apiKey = info.metaData.getString("flurry_app_key");
    } catch (Exception e) {
      e.printStackTrace();
      // Without a readable key the agent is never built.
      return;
    }
    new FlurryAgent.Builder()
        .withListener(flurryAgentListener)
        .withLogEnabled(true)
        .withLogLevel(Log.INFO)
        .withContinueSessionMillis(5000)
        .withCaptureUncaughtExceptions(false)
        .withPulseEnabled(true)
        .build(realApp.getApplicationContext(), apiKey);

  }
}

/*
 * Plugin component that logs the SDK's game events to Flurry under their own names. It opens and
 * closes Flurry sessions from the activity's onStart and onStop. Setup logs START_GAME and then
 * signals success; the other lifecycle hooks are empty, and exit is confirmed at once.
 */
package com.rendatix.tsdk.plugin.flurry;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.rendatix.tsdk.AppInfo;
import com.rendatix.tsdk.Component;
import com.rendatix.tsdk.ITrack;
import com.rendatix.tsdk.Platform;

import java.util.Map;

/**
 * Flurry 插件
 */

public class FlurryComponent extends Component implements ITrack {

  public FlurryComponent() {
    super("flurry");
  }

  @Override
  public void onCreate() {
  }

  @Override
  public void onTSDKSetup(AppInfo appInfo, SetupCallback callback) {
    this.trackEvent("START_GAME",null);
    callback.onSuccess();
  }

  @Override
  public void reportGameData(String serverId, String serverName, String gameUid, String gameNickname, int gameLevel) {


  }

  @Override
  public void trackEvent(String event, Map eventParams) {
    // Event names not listed here are dropped.
    switch (event) {
      case "LOGIN":
        FlurryAgent.logEvent(event);
        break;

      case "RECHARGE":
        // The caller's parameter map is handed to Flurry as it is.
        FlurryAgent.logEvent(event,eventParams);
        break;

      case "UPGRADE":
        // The level is appended to the name, so UPGRADE with level 3 logs "UPGRADE3" along with
        // the whole map.
        FlurryAgent.logEvent(event + eventParams.get("level"),eventParams);
        break;

      case "START_GAME":
        FlurryAgent.logEvent(event);
        break;

    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onStart() {
    // Paired with onEndSession in onStop, using the inherited activity.
    FlurryAgent.onStartSession(activity);
  }

  @Override
  public void onStop() {
    FlurryAgent.onEndSession(activity);
  }

  @Override
  public boolean onBeforeExit(Platform.ExitCallback exitCallback) {
    exitCallback.onSuccess();
    return true;
  }
}

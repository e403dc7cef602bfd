/*
 * Plugin component that forwards the SDK's generic game events to AppsFlyer. Setup turns on the
 * HTTP fallback, reports START_GAME, then signals success through the callback. trackEvent maps
 * each known event name to an AppsFlyer event, sent against the inherited activity. The lifecycle
 * hooks do nothing, and exit is confirmed at once.
 */
package com.rendatix.tsdk.plugin.appsflyer;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.rendatix.tsdk.AppInfo;
import com.rendatix.tsdk.Component;
import com.rendatix.tsdk.ITrack;
import com.rendatix.tsdk.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * appsflyer插件
 */
public class AppsflyerComponent extends Component implements ITrack{

  public AppsflyerComponent() {
    // Name under which the base class knows this component.
    super("appflyer");
  }
  public void onTSDKSetup(AppInfo appInfo, SetupCallback callback) {
    /**
     * Activate Fallback Mode, where the SDK sends event data also by native HTTP
     */
    AppsFlyerLib.getInstance().setUseHTTPFalback(true);

    // START_GAME is reported during setup, before success is reported to the callback.
    this.trackEvent("START_GAME",null);
    callback.onSuccess();
  }

  public void onCreate() {
  }

  @Override
  public void reportGameData(String serverId, String serverName, String gameUid, String gameNickname, int gameLevel) {

  }

  @Override
  public void trackEvent(String event, Map eventParams) {
    // Event names not listed here are ignored without error.
    switch (event) {
      case "LOGIN":
        //登录
        AppsFlyerLib.getInstance().trackEvent(activity, "af_login", null);
        break;

      case "RECHARGE":
        //充值
        Map<String, Object> params = new HashMap<String, Object>();
        // The RECHARGE map must carry "price", "productId" and "currency". Their values pass
        // through unchanged as revenue, content id and currency.
        params.put("af_revenue", eventParams.get("price"));
        params.put("af_content_id", eventParams.get("productId"));
        params.put("af_currency", eventParams.get("currency"));
        AppsFlyerLib.getInstance().trackEvent(activity, "af_purchase", params);
        break;

      case "UPGRADE":
        //角色升级
        Map<String, Object> levelMap = new HashMap<String, Object>();
        levelMap.put("af_level", eventParams.get("level"));//在游戏中的等级
        // The level is appended to the event name, so reaching level 5 sends "af_level_achieved5"
        // with af_level set to 5.
        AppsFlyerLib.getInstance().trackEvent(activity,"af_level_achieved" +eventParams.get("level"),levelMap);
        break;

      case "START_GAME":
        //进入游戏界面
        AppsFlyerLib.getInstance().trackEvent(activity,"START_GAME",null);
        break;
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onDestroy() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public boolean onBeforeExit(Platform.ExitCallback exitCallback) {
    // Exit is not delayed: the callback succeeds first, then true is returned.
    exitCallback.onSuccess();
    return true;
  }
}

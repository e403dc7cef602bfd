/*
 * Unity activity that bridges calls from game scripts to the tsdk Platform singleton and reports
 * results back through UnitySendMessage to the object "Main". Each Android lifecycle callback is
 * passed on to the Platform delegate. InitSdk must succeed first: its success callback sets
 * binitSDK and starts Login, and every later login entry point checks that flag. Fields set by a
 * successful login (rate, ruslogintype, bReportFirst) are read by purchase tracking, invite and
 * share routing, and one-time data reporting. The activity also keeps the window in immersive full
 * screen.
 */
package com.tallaria.ageofkings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.rendatix.tsdk.AppInfo;
import com.rendatix.tsdk.Component;
import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.ILogin;
import com.rendatix.tsdk.IPayment;
import com.rendatix.tsdk.OnRestartListener;
import com.rendatix.tsdk.Platform;
import com.rendatix.tsdk.UserInfo;
import com.rendatix.tsdk.baoruite.BaoruiteComponent;
import com.rendatix.tsdk.plugin.appsflyer.AppsflyerComponent;
import com.rendatix.tsdk.plugin.flurry.FlurryComponent;
import com.rendatix.tsdk.plugin.google.GoogleComponent;
import com.rendatix.tsdk.ticket.Type;
import com.rendatix.tsdk.track.QuestCompletionEvent;
import com.rendatix.tsdk.track.StepCompletionEvent;
import com.rendatix.tsdk.track.TutorialCompletionEvent;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 *Activity生命周期
 */
public class UnityAndroid extends com.unity3d.player.UnityPlayerActivity {

    /**
     * Channel name used for the Exchange and OpenLoading logins, productList, fbAskForGift and
     * buyProduct. It holds the same value as sdkType_google.
     */
    private String SdkType = "google";  //有SDK就用自己的
    /**
     * Channel id passed as the third argument of Platform.SetupParams in InitSdk.
     */
    private int canId = 660;

    /**
     * Starts empty and is the value GetPushToken returns.
     */
    private String device_token = "";//push_token
    /**
     * Sent unchanged as the isTest record of each login_success message.
     */
    public String isTest = "0";
    /**
     * Recharge rate read from the Platform app info on each successful login. buyProduct divides
     * prices by it for logging and for the RECHARGE event.
     */
    public int rate = 0;
    private String gameInviteID = "YOUR_FACEBOOK_APP_ID";
    private String sdkType_appsFlyer = "appsFlyer";
    private String sdkType_flurry = "flurry";
    private String sdkType_vk = "vk_android";
    private String sdkType_facebook = "facebook_android";
    private String sdkType_google = "google";
    private String sdkType_baoruite = "ru_baoruite_android";
    private String channel_login_type = "";

    private static final int vk_channel = 653;
    private static final int facebook_channel = 655;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.background_light);
        // When the Platform asks for a restart, the whole process exits instead of the activity
        // being recreated.
        Platform.getInstance().setOnRestartListener(new OnRestartListener() {
            @Override
            public void onRestart() {
                System.exit(0);
            }
        });
        // Immersive mode is also reapplied in onWindowFocusChanged and onKeyUp, because the system
        // can bring the bars back.
        hideNavigationBar();
    }


    ///推送信息
    protected String GetPushToken(){
        return device_token;
    }

    protected void PushClose(){

    }

    protected void PushOpen(){

    }


    ///代理
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Platform.getInstance().getDelegate().onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Platform.getInstance().getDelegate().onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Platform.getInstance().getDelegate().onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Platform.getInstance().getDelegate().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Platform.getInstance().getDelegate().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Platform.getInstance().getDelegate().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Platform.getInstance().getDelegate().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Platform.getInstance().getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        Platform.getInstance().getDelegate().onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Platform.getInstance().getDelegate().onConfigurationChanged(newConfig);
    }


    /**
     * The payload is the key, then the marker "!(+*+)", then the message. For example, key
     * "login_Error" with mes "timeout" sends "login_Error!(+*+)timeout" to Main.SDKMessage.
     */
    public void SentMessageUnity(String mes,String key){
        UnityPlayer.UnitySendMessage("Main", "SDKMessage", key + "!(+*+)" + mes);
    }

    /**
     * Same key, marker, message format, but sent to Main.SDKMessageFaceBook.
     */
    public void SentMessageUnityFacebook(String mes,String key){
        UnityPlayer.UnitySendMessage("Main", "SDKMessageFaceBook", key + "!(+*+)" + mes);
    }

    /**
     * Same format, but sent to Main.SDKMessageQuit.
     */
    public void SentMessageQuitUnity(String mes,String key){
        UnityPlayer.UnitySendMessage("Main", "SDKMessageQuit", key + "!(+*+)" + mes);
    }

    /**
     * Builds one record as key + "k(!#!)" + value + "v(!*!)". Records are joined by plain
     * concatenation, so ("a","1") then ("b","2") gives "ak(!#!)1v(!*!)bk(!#!)2v(!*!)".
     */
    private String addKeyMessage(String key,String value){
        return key + "k(!#!)" + value + "v(!*!)";
    }

    /**
     * Set to true only by the setup success callback. Login, Exchange and OpenLoading do nothing
     * while it is false.
     */
    Boolean binitSDK = false;
    /**
     * True while a login request is in flight, so repeated Login calls are dropped. Both login
     * callbacks clear it.
     */
    Boolean bloginopen = false;
    String inInvite = "0";
    /**
     * loginType from the last successful login. It stays empty before any login. InviteFriend and
     * share pick their VK or Facebook action by checking whether it contains "VK" or "Facebook".
     */
    String ruslogintype = "";
    //初始化SDK
    public void InitSdk(final int appId, final String appKey,final boolean debugMode,final String url) {
        //InitSdk
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Platform.SetupParams params = new Platform.SetupParams(appId, appKey, canId);
                params.setServiceHost("https://203.0.113.1");
                params.setDebugMode(debugMode);
                //添加第三方SDK
                ArrayList<Component> components = new ArrayList<>();
                googleComponent = new GoogleComponent();
                flurryComponent = new FlurryComponent();
                appsflyerComponent = new AppsflyerComponent();
                baoruiteComponent = new BaoruiteComponent(sdkType_baoruite);
                components.add(googleComponent);
                components.add(appsflyerComponent);
                components.add(flurryComponent);
                components.add(baoruiteComponent);

                Platform.getInstance().setup(UnityAndroid.this, params, components, new Platform.SetupCallback() {
                    @Override
                    public void onSuccess(AppInfo info) {
                        // binitSDK must be true before Login runs on the next line, because Login
                        // checks it. This is why a successful init logs in automatically.
                        SentMessageUnity("Success","InitSdk_success");
                        binitSDK = true;
                        Login(sdkType_baoruite);
                        Log.w("tsdk", "InitSdkSuccess");
                    }

                    @Override
                    public void onError(int i, String s) {
                        // On failure the flag stays false, so later Exchange, OpenLoading and
                        // Login calls silently do nothing until InitSdk succeeds.
                        Toast.makeText(UnityAndroid.this,"InitSdk_Error_"+s,Toast.LENGTH_LONG).show();
                        Log.w("tsdk", i + "InitSdkError_" + s);
                        SentMessageUnity(s,"InitSdk_Error");
                        binitSDK = false;
                    }
                });
            }
        });
    }


    public void ResetGameNow(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // recreate rebuilds the activity, so onCreate runs again: the restart listener is
                // registered again and the bars are hidden.
                recreate();
            }
        });
    }


    public void Exchange(){
        // Exchange and OpenLoading behave the same. If init has not succeeded, nothing is posted
        // and Unity gets no reply.
        if (binitSDK){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Login(SdkType);
                }
            });
        }
    }

    public void OpenLoading(){
        if (binitSDK){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Login(SdkType);
                }
            });
        }
    }

    public void Quit(){
        // Ends the process at once, without running the remaining lifecycle callbacks.
        System.exit(0);
    }

    //登录
    public void Login(String sdktype) {
        // Both guards must pass. If either fails the call returns without sending any message to
        // Unity.
        if (binitSDK && !bloginopen){
            bloginopen = true;
            Platform.getInstance().login(sdkType_baoruite, new ILogin.Callback() {
				public void onSuccess(UserInfo user) {
                    bloginopen = false;
                    // Arms ReportGameData, so the first report after each successful login goes
                    // through.
                    bReportFirst = true;
                    inInvite = "0";
                    // rate is refreshed from the app info after every login, before buyProduct
                    // reads it.
                    rate = Platform.getInstance().getAppInfo().getRechargeRate();
                    //send
                    String returnString = "";
                    returnString += addKeyMessage("openId" , Integer.toString(user.openId));
                    returnString += addKeyMessage("isTest" , isTest);
                    returnString += addKeyMessage("session" , user.session);
                    returnString += addKeyMessage("chennel" , "baoruite_android");
                    returnString += addKeyMessage("rate" , String.valueOf(rate));
                    returnString += addKeyMessage("timestamp" , Long.toString(user.timestamp));
                    returnString += addKeyMessage("ip" , "203.0.113.1");
                    returnString += addKeyMessage("sign" , user.sign);
                    returnString += addKeyMessage("buyProductid" , "4");
                    returnString += addKeyMessage("sdkLoginType" , user.thirdProfile.get("loginType"));
                    returnString += addKeyMessage("loginType" , user.thirdProfile.get("loginType"));
                    ruslogintype = user.thirdProfile.get("loginType");
                    SentMessageUnity(returnString,"login_success");
                }
                @Override
                public void onError(int i, String s) {
                    // Clearing the flag on error lets the game call Login again.
                    bloginopen = false;
                    Log.w("test", s);
                    SentMessageUnity(s,"login_Error");
                }
            },false);
        }
    }

    private void ShowTips(String data){
        // Wraps the text in a single "tips" record and sends it under key facebookTIPS through
        // SDKMessageFaceBook.
        String returnString = "";
        returnString += addKeyMessage("tips" , data);
        SentMessageUnityFacebook(returnString,"facebookTIPS");
    }

    //account
    public void switchAccount(String accType) {
        // equals is called on accType, so a null accType throws.
        if (accType.equals("FACEBOOK")){
            CustomEvent("switchAccountfacebook","");
        }
        else if (accType.equals("GOOGLE"))
        {

        }

        CustomEvent("switchAccountgoogle","");
    }

    public void createNewAccount(){
        CustomEvent("createNewAccount","");
    }

    private boolean bReportFirst = false;
    public void ReportGameData(String serId , String serName , String id , String Name , int Level){
        // Only the first call after each successful login does anything. It clears the flag, then
        // tracks LOGIN and reports the server and role data.
        if (bReportFirst){//只调用一次
            bReportFirst = false;
            Platform.getInstance().trackEvent("LOGIN", null);
            Platform.getInstance().reportGameData(serId,serName,id,Name,Level);
        }
    }

    public void SetCompletionEvent(String name){///记录任务完成情况
        // Sends a step-completion event named by the caller.
        StepCompletionEvent event = new StepCompletionEvent();
        event.setStepName(name);
        Platform.getInstance().trackEvent(event);
    }

    public void QuestCompletionEvent(String name , int value){///记录任务完成情况
        // The quest id comes from value and the quest name from name.
        QuestCompletionEvent event = new QuestCompletionEvent();
        event.setQuestId(value);
        event.setQuestName(name);
        Platform.getInstance().trackEvent(event);
    }

    public void TutorialCompletionEvent(String key){///记录新手引导信息
        TutorialCompletionEvent event = new TutorialCompletionEvent();
        event.setStepName(key);
        Platform.getInstance().trackEvent(event);
    }


    public void GoogleAchievements(String mAchievements){

    }

    /**
     * Opens the Platform help screen with language LangType.ru.
     */
    public void ShowHelp(){
        //showHelp
        Platform.getInstance().openHelp(Platform.LangType.ru);
    }

    private void ghw_login(int loginType){
        Log.w("waa","ghw_login");
    }

    private  Boolean bFirstEnterGame = false;
    private int numberLogin = 0;
    /**
     * Logs through ghw_login, reads the current user's timestamp and sets bFirstEnterGame.
     */
    private void ghw_user_createSDK(String userName, long userLevel){
        ghw_login(0);
        long timestamp = Platform.getInstance().getCurrentUser().timestamp;
        bFirstEnterGame = true;
        Log.w("waa","ghw_user_create");
    }

    private void ghw_user_import(String fb_openID_id){
        Log.w("waa","ghw_user_import");
    }

    public void ghw_gold_update(int gold_type, int gold_change){
        Log.w("waa","ghw_gold_update");
    }

    public void ghw_task_update(String mainTaskId,String mainTaskName,String taskType,int SubTaskLevel){
    }

    public void ghw_user_create(String userName, long userLevel, String fb_openID_id) {
        // Calls three steps in order: the SDK create step, CustomEventGHW with "A", then the
        // import log.
        ghw_user_createSDK(userName,userLevel);
        CustomEventGHW("A");
        ghw_user_import(fb_openID_id);
    }

    public void ghw_user_info_update(String playerName, int playerLevel)
    {
    }

    public void ghw_initiated_purchase()
    {
    }

    public void ghw_purchase(String sn,float amount,int gold)
    {
    }

    private void CustomEventGHW(String value){
    }

    public void  CustomEvent(String eventName , String value){
        // Because of contains, any name holding "ROLE_LEVEL_UP" matches. With value "10" two
        // events go out, UPGRADE with {level:"10"} and then the event itself. With value "4" only
        // the second event is sent.
        if(eventName.contains("ROLE_LEVEL_UP") && (value.equals("3") || value.equals("10") || value.equals("15"))){
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("level", value);
            Platform.getInstance().trackEvent("UPGRADE", hashMap);
        }

        // The event is tracked under its own name, with a map holding eventName mapped to value.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(eventName, value);
        Platform.getInstance().trackEvent(eventName, hashMap);
    }

    public void clearLoginCache(){

    }

    public void SentTicketSystem(String teleNum,String value){
        // Files a ticket of type BUG carrying teleNum and value.
        Platform.getInstance().getTicketSystem().createTicket(Type.BUG, teleNum, value);
    }

    public void productList(HashMap<String, String> concatDict){
        // The result goes back to Unity as one "product" record under key Product. Errors are
        // ignored and nothing is sent.
        IExtendFunction.Callback productCallback = new IExtendFunction.Callback() {
            @Override
            public void onSuccess(String data) {
                String returnString = "";
                returnString += addKeyMessage("product",data);
                SentMessageUnityFacebook(returnString,"Product");
            }

            @Override
            public void onError(int i, String s) {

            }
        };
        JSONArray pd_list = new JSONArray();
        // The map is read by string index keys "0" up to size minus one. For example,
        // {"0":"gold_1","1":"gold_2"} becomes ["gold_1","gold_2"], so entries under other keys are
        // not read.
        for(int i = 0 ; i < concatDict.size() ; i++){
            pd_list.put(concatDict.get(String.valueOf(i)));
        }

        Platform.getInstance().doExtendAction(SdkType, productCallback, "price", pd_list.toString());
    }

    public void fbAskForGift(String itemName, String userName, String gold, HashMap<String, String> idsDict){
        String inviteUrl = "https://sdk.publisher.example/service/game/invite/facebookInvite.php";
        String inviteImage = "http://cdn.publisher.example/sdk/fbinvite.jpg";
        IExtendFunction.Callback inviteCallback = new IExtendFunction.Callback() {
            @Override
            public void onSuccess(String data) {
                Platform.debug(data);
            }

            @Override
            public void onError(int i, String s) {
                Platform.debug(s);
            }
        };
        // Runs the "invite" extend action on SdkType with a fixed invite page and image. Both
        // outcomes only go to Platform.debug.
        Platform.getInstance().doExtendAction(SdkType, inviteCallback, "invite",inviteUrl,inviteImage);
    }

    public void JoinGroup(){
        String vk_group_id = "129548639";
        // Runs "vk_enterGroup" on the sdkType_baoruite channel. The empty callbacks mean Unity
        // never learns the result. ExitGroup does the same with "vk_leaveGroup".
        Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(int i, String s) {
            }
        }, "vk_enterGroup", vk_group_id);
    }

    public void ExitGroup(){
        String vk_group_id = "129548639";
        Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(int i, String s) {
            }
        }, "vk_leaveGroup", vk_group_id);
    }

    public void InviteFriend(){
        // The VK branch is checked first. Only it reports back to Unity, using keys "invite
        // success!" and "invite failed!". The Facebook branch is silent, and any other login type,
        // including empty, does nothing.
        if (ruslogintype.contains("VK")){
            Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
                @Override
                public void onSuccess(String data) {
                    SentMessageUnity("Success","invite success!");
                }

                @Override
                public void onError(int i, String s) {
                    SentMessageUnity(s,"invite failed!");
                }
            }, "vk_invite");
        }
        else if (ruslogintype.contains("Facebook"))
        {
            String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
            String previewImageUrl = "http://203.0.113.2:5555/FB_Image_1.png";
            Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
                @Override
                public void onSuccess(String data) {

                }

                @Override
                public void onError(int i, String s) {

                }
            }, "fb_invite", appLinkUrl,previewImageUrl);
        }
    }

    public void share(String imgID , String user , String project){
        // A login type containing "VK" shares a fixed photo id, with user passed twice. Any other
        // type, including empty before login, runs fb_share.
        if (ruslogintype.contains("VK")){
            String photoId = "photo-129548639_442336926";

            Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(int i, String s) {

                }
            }, "vk_share",photoId,project,user,user);
        }
        else
        {
            // The share link is built from imgID, so imgID "42" gives a path ending in
            // "/fbshare/42.jpg".
            String appLinkUrl = "http://203.0.113.1:8081/fbshare/"+imgID+".jpg";
            String previewImageUrl = "";
            String title = "title";
            Platform.getInstance().doExtendAction(sdkType_baoruite, new IExtendFunction.Callback() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(int i, String s) {

                }
            }, "fb_share", appLinkUrl,previewImageUrl,title,user);
        }
    }


    /**
     * Shared by the checkout tracking calls in buyProduct. It only writes results to
     * Platform.debug.
     */
    IExtendFunction.Callback trackCallback = new IExtendFunction.Callback() {
        @Override
        public void onSuccess(String data) {
            Platform.debug(data);
        }

        @Override
        public void onError(int i, String s) {
            Platform.debug(s);
        }
    };


    public void buyProduct(final String productId,String serverId,String uid,String otherParams,final int price) {
        Log.w("tsdk", "price:" + price);
        Log.w("tsdk", "rate:" + rate);
        // price/rate is integer division, so price 500 with rate 10 logs 50, and price 5 with rate
        // 10 logs 0.
        Log.w("tsdk", "price current:" + price/rate);
        String productName = "test";
        // Tracking order is product select, then checkout step "1" before payment, then step "2"
        // after either outcome.
        Platform.getInstance().doExtendAction(sdkType_google, trackCallback, "track-pro-select", productId, productName);
        Platform.getInstance().doExtendAction(sdkType_google, trackCallback, "track-checkout-step", productId, productName, "1");
        Platform.getInstance().buyProduct(SdkType, productId, serverId, uid, otherParams, new IPayment.Callback() {
            @Override
            public void onSuccess() {
                HashMap<String, Object> hashMap = new HashMap<>();
                // Uses the same integer division as the log above. The result is stored as a
                // string together with productId and currency RUB.
                hashMap.put("price", String.valueOf(price/rate));
                hashMap.put("productId", productId);
                hashMap.put("currency", "RUB");
                Platform.getInstance().trackEvent("RECHARGE", hashMap);

                SentMessageUnity("Success","recharge_success");
                Platform.getInstance().doExtendAction(sdkType_google, trackCallback, "track-checkout-step", productId, "productName", "2");
            }

            @Override
            public void onError(int i, String s) {
                // Step "2" is tracked on failure too, before Unity receives recharge_error.
                Platform.getInstance().doExtendAction(sdkType_google, trackCallback, "track-checkout-step", productId, "productName", "2");
                SentMessageUnity(s,"recharge_error");
            }
        });
    }

    /**
     * Static, so the instances made by the most recent InitSdk are shared by every activity
     * instance, including one rebuilt by ResetGameNow.
     */
    private static GoogleComponent googleComponent = null;
    private static AppsflyerComponent appsflyerComponent = null;
    private static FlurryComponent flurryComponent = null;
    private static BaoruiteComponent baoruiteComponent = null;


    public void hideNavigationBar(){
        // Full screen layout with hidden status and navigation bars
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Sticky immersive mode from Android 4.4, low profile below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        else {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus comes back, because the flags can be cleared while the window
        // is unfocused.
        if (hasFocus)
        {
            hideNavigationBar();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // super's result is ignored, and the method always returns false.
        super.onKeyUp(keyCode, event);

        // Pressing volume keys can bring the system bars back, so they are hidden again.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            hideNavigationBar();
        }

        return false;
    }
}

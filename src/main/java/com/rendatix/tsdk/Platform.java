/*
 * setup must come first. It stores the activity, the params and a copy of the components, picks
 * the service host, fetches the app info, then sets up the components one after another and stops
 * at the first error. Later calls find a component by name and check which interface it
 * implements. login stores the user, whose openId then goes into every body appParams builds, and
 * buyProduct needs that user's session. Tracking, game data and tickets also go to the host
 * without waiting for the answer, and every post goes through call.
 */
package com.rendatix.tsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rendatix.tsdk.ticket.Type;
import com.rendatix.tsdk.track.TrackEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK core: sets up the components against the service host and routes the game's calls to them.
 * Network calls run on one worker thread; callbacks come back on the main thread.
 */
public class Platform {
    /**
     * Application meta-data that, when present, replaces the service host that the code sets.
     */
    static final String SERVICE_HOST_SETTING = "tsdk_service_host";
    /**
     * The single shared instance; all setup state lives in its fields, so a second setup replaces
     * the first.
     */
    private static final Platform instance = new Platform();
    /**
     * Both are static and set by setup. Before setup serviceHost is null, so service paths start
     * with "null/".
     */
    private static boolean debugMode;
    private static String serviceHost;

    /**
     * One thread runs every post in the order submitted, so requests never overlap.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "tsdk-network");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Delegate delegate = new Delegate();
    private final TicketSystem ticketSystem = new TicketSystem();
    /**
     * setup replaces this with a copy; until then it is empty, so lookups fail and the delegate
     * does nothing.
     */
    private List<Component> components = new ArrayList<>();
    private Activity activity;
    private SetupParams params;
    private AppInfo appInfo;
    /**
     * Set only by a successful login. While it is null, buyProduct refuses and appParams leaves
     * out openId.
     */
    private UserInfo currentUser;
    private OnRestartListener onRestartListener;

    public static Platform getInstance() {
        return instance;
    }

    public static void debug(String message) {
        if (debugMode) Log.d("tsdk", message);
    }

    /**
     * The URL of an action of a service on the service host, e.g. ("google", "callback").
     */
    public static String getServicePath(String service, String action) {
        // For example, host H with ("track", "event") gives H/track/event. Nothing is trimmed, so
        // a host ending in / gives a double slash.
        return serviceHost + "/" + service + "/" + action;
    }

    public void setup(Activity activity, SetupParams params, List<Component> components, final SetupCallback callback) {
        this.activity = activity;
        this.params = params;
        // Copied, so later changes to the caller's list do not change what is iterated.
        this.components = new ArrayList<>(components);
        debugMode = params.debugMode;
        serviceHost = params.serviceHost;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The meta-data value wins only when present; otherwise, including when the
            // application info is missing, params.serviceHost stays.
            if (metaData != null && metaData.getString(SERVICE_HOST_SETTING) != null) serviceHost = metaData.getString(SERVICE_HOST_SETTING);
        } catch (PackageManager.NameNotFoundException e) {
            debug("no application info");
        }
        // The app info request must succeed before any component is set up; its failure goes
        // straight to the callback.
        call("app", "info", appParams(), new Answer() {
            @Override
            public void onData(JSONObject data) {
                appInfo = new AppInfo(data);
                setupComponent(0, callback);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Gives components[index] the activity and sets it up; the next one follows its success.
     */
    private void setupComponent(final int index, final SetupCallback callback) {
        // Reached only after every component answered success; with no components, the app info
        // alone completes setup.
        if (index == components.size()) {
            callback.onSuccess(appInfo);
            return;
        }
        Component component = components.get(index);
        // The activity is set before onCreate so that the component can already use it there.
        component.activity = activity;
        component.onCreate();
        // A component that never calls back stalls the chain, and an error skips every later
        // component.
        component.onTSDKSetup(appInfo, new Component.SetupCallback() {
            @Override
            public void onSuccess() {
                setupComponent(index + 1, callback);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public OnRestartListener getOnRestartListener() {
        return onRestartListener;
    }

    public void setOnRestartListener(OnRestartListener onRestartListener) {
        this.onRestartListener = onRestartListener;
    }

    public TicketSystem getTicketSystem() {
        return ticketSystem;
    }

    /**
     * The first name match wins; null when none matches, which the callers' instanceof checks turn
     * into error -1.
     */
    private Component find(String sdkType) {
        for (Component component : components) {
            if (component.getName().equals(sdkType)) return component;
        }
        return null;
    }

    public void login(String sdkType, final ILogin.Callback callback, boolean exchangeSession) {
        Component component = find(sdkType);
        // Also false for null, so an unknown name and a component without ILogin fail the same
        // way.
        if (!(component instanceof ILogin)) {
            callback.onError(-1, "no login component " + sdkType);
            return;
        }
        ((ILogin) component).login(new ILogin.Callback() {
            @Override
            public void onSuccess(UserInfo user) {
                // Only a successful login replaces the current user; an error keeps the previous
                // one.
                currentUser = user;
                callback.onSuccess(user);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, exchangeSession);
    }

    public void doExtendAction(String sdkType, IExtendFunction.Callback callback, String action, String... args) {
        Component component = find(sdkType);
        if (!(component instanceof IExtendFunction)) {
            callback.onError(-1, "no extend component " + sdkType);
            return;
        }
        ((IExtendFunction) component).doAction(callback, action, args);
    }

    /**
     * Asks the service host for an order of the logged-in user, then pays it through the named component.
     */
    public void buyProduct(String sdkType, final String productId, final String serverId, final String gameUid, final String userdata, final IPayment.Callback callback) {
        final Component component = find(sdkType);
        if (!(component instanceof IPayment)) {
            callback.onError(-1, "no payment component " + sdkType);
            return;
        }
        // The order carries the session of the logged-in user, so a login must come first.
        if (currentUser == null) {
            callback.onError(-1, "not logged in");
            return;
        }
        JSONObject body = appParams();
        try {
            body.put("session", currentUser.session).put("sdkType", sdkType).put("productId", productId)
                    .put("serverId", serverId).put("gameUid", gameUid).put("userdata", userdata);
        } catch (JSONException e) {
            callback.onError(-1, "wrong param");
            return;
        }
        // Only the host's orderId reaches the component; a missing orderId arrives as 0 through
        // optLong.
        call("order", "create", body, new Answer() {
            @Override
            public void onData(JSONObject data) {
                ((IPayment) component).buyProduct(data.optLong("orderId"), productId, serverId, gameUid, userdata, callback);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Components get the event first, even when the host post is dropped or skipped.
     */
    public void trackEvent(String eventName, Map eventParams) {
        for (Component component : components) {
            if (component instanceof ITrack) ((ITrack) component).trackEvent(eventName, eventParams);
        }
        JSONObject body = appParams();
        try {
            // null params become an empty object; for example, {level=3} posts params {"level":3}.
            body.put("name", eventName).put("params", eventParams == null ? new JSONObject() : new JSONObject(eventParams));
        } catch (JSONException e) {
            // A bad value drops only the host post, since the components already have the event.
            return;
        }
        send("track", "event", body);
    }

    public void trackEvent(TrackEvent event) {
        trackEvent(event.getName(), event.getParams());
    }

    public void reportGameData(String serverId, String serverName, String gameUid, String gameNickname, int gameLevel) {
        for (Component component : components) {
            if (component instanceof ITrack) ((ITrack) component).reportGameData(serverId, serverName, gameUid, gameNickname, gameLevel);
        }
        JSONObject body = appParams();
        try {
            body.put("serverId", serverId).put("serverName", serverName).put("gameUid", gameUid)
                    .put("gameNickname", gameNickname).put("gameLevel", gameLevel);
        } catch (JSONException e) {
            return;
        }
        send("track", "gamedata", body);
    }

    /**
     * Opens the service host's help page in the given language.
     */
    public void openHelp(LangType lang) {
        // activity and params are both null until setup, so this guard also protects the read of
        // params.appId below.
        if (activity == null) {
            debug("help needs setup");
            return;
        }
        // For example, lang ru and appId 7 open H/help?lang=ru&appId=7 in whatever app handles
        // ACTION_VIEW.
        Uri uri = Uri.parse(serviceHost + "/help?lang=" + lang.name() + "&appId=" + params.appId);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * appId and canId, and the openId once a user has logged in.
     */
    JSONObject appParams() {
        JSONObject body = new JSONObject();
        try {
            // Before setup params is null and the body stays empty, unless a user is already set.
            if (params != null) body.put("appId", params.appId).put("canId", params.canId);
            if (currentUser != null) body.put("openId", currentUser.openId);
        } catch (JSONException e) {
            debug("wrong param");
        }
        return body;
    }

    /**
     * A post whose answer only goes to the debug log.
     */
    private void send(final String service, final String action, JSONObject body) {
        // With no host there is no post and no debug line.
        if (serviceHost == null) return;
        call(service, action, body, new Answer() {
            @Override
            public void onData(JSONObject data) {
                debug(service + "/" + action + " ok");
            }

            @Override
            public void onError(int code, String message) {
                debug(service + "/" + action + " failed(" + code + "): " + message);
            }
        });
    }

    /**
     * Posts body to the action on the worker thread and answers its "data" on the main thread,
     * or the error: the answer's resultCode and message, or -1 without an answer.
     */
    void call(String service, String action, final JSONObject body, final Answer answer) {
        // Built on the caller's thread, so the host in place at call time is used even if it
        // changes before the post runs.
        final String url = getServicePath(service, action);
        network.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking post on the worker thread; a null result is answered below as error -1.
                final JSONObject json = RequestHelper.doPost(url, body);
                // Answers go through the main looper, so callbacks may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (json == null) {
                            answer.onError(-1, "service host not reached");
                        } else if (json.optInt("resultCode", -1) != 0) {
                            answer.onError(json.optInt("resultCode", -1), json.optString("message"));
                        } else {
                            JSONObject data = json.optJSONObject("data");
                            // A success without a data object answers an empty object, never null.
                            answer.onData(data == null ? new JSONObject() : data);
                        }
                    }
                });
            }
        });
    }

    interface Answer {
        void onData(JSONObject data);

        void onError(int code, String message);
    }

    /**
     * appId, appKey and canId are fixed at construction; host and debug mode are optional and read
     * once by setup.
     */
    public static class SetupParams {
        final int appId;
        final String appKey;
        final int canId;
        String serviceHost;
        boolean debugMode;

        public SetupParams(int appId, String appKey, int canId) {
            this.appId = appId;
            this.appKey = appKey;
            this.canId = canId;
        }

        public void setServiceHost(String serviceHost) {
            this.serviceHost = serviceHost;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }
    }

    public interface SetupCallback {
        void onSuccess(AppInfo info);

        void onError(int code, String message);
    }

    public interface ExitCallback {
        void onSuccess();
    }

    public enum LangType {
        ru
    }

    /**
     * Hands the game activity's lifecycle calls to every component.
     */
    public class Delegate {
        public void onStart() {
            // Each method reads the components field at call time, so it follows the list the last
            // setup installed and does nothing before setup.
            for (Component component : components) component.onStart();
        }

        public void onStop() {
            for (Component component : components) component.onStop();
        }

        public void onPause() {
            for (Component component : components) component.onPause();
        }

        public void onResume() {
            for (Component component : components) component.onResume();
        }

        public void onRestart() {
            for (Component component : components) component.onRestart();
        }

        public void onDestroy() {
            for (Component component : components) component.onDestroy();
        }

        public void onNewIntent(Intent intent) {
            for (Component component : components) component.onNewIntent(intent);
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            for (Component component : components) component.onActivityResult(requestCode, resultCode, data);
        }

        public void onConfigurationChanged(Configuration newConfig) {
            for (Component component : components) component.onConfigurationChanged(newConfig);
        }

        /**
         * Every component is asked; when all have allowed it, the game's activity finishes.
         */
        public void onBackPressed() {
            // A copy, so the count and the callbacks match even if setup swaps the list while
            // answers are pending.
            final List<Component> asked = new ArrayList<>(components);
            // An array so that the anonymous callbacks can decrement it. With no components it
            // starts at 0, nothing is asked and the activity is not finished.
            final int[] waiting = {asked.size()};
            for (Component component : asked) {
                component.onBeforeExit(new ExitCallback() {
                    @Override
                    public void onSuccess() {
                        // For example, with three components the third onSuccess takes it from 1
                        // to 0 and finishes. A component that never answers keeps the game open,
                        // and extra calls go below 0 without finishing again.
                        if (--waiting[0] == 0 && activity != null) activity.finish();
                    }
                });
            }
        }
    }

    /**
     * Tickets the player sends to the service host.
     */
    public class TicketSystem {
        /**
         * Sent without waiting for the result: the host's answer only reaches the debug log, and a
         * bad value drops the ticket.
         */
        public void createTicket(Type type, String contact, String content) {
            JSONObject body = appParams();
            try {
                // type.name() sends the enum constant's name as the ticket type.
                body.put("type", type.name()).put("contact", contact).put("content", content);
            } catch (JSONException e) {
                return;
            }
            send("ticket", "create", body);
        }
    }
}

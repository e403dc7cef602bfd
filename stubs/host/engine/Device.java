package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device and the game engine around the app, under Robolectric: it starts the
 * launcher activity from the manifest, plays the game scripts' calls and the player's touches, opens
 * the activities and runs the services that the app starts, and prints what the app shows.
 */
public class Device {
    /**
     * Open activities, the front one last.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Intents that no activity of the app handles (e.g. a web page to view).
     */
    public final List<Intent> outsideIntents = new ArrayList<>();
    public final List<String> toasts = new ArrayList<>();
    /**
     * Request codes of the open screens that were started for a result.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int logsSeen;
    private int messagesSeen;

    /**
     * Opens the launcher activity of the manifest (DeviceApplication has run the app's Application).
     */
    public static Device start() throws Exception {
        Device device = new Device();
        UnityPlayer.messages.clear();
        ShadowToast.reset();
        device.logsSeen = ShadowLog.getLogsForTag("tsdk").size();
        PackageManager pm = device.app.getPackageManager();
        device.open(pm.getLaunchIntentForPackage(device.app.getPackageName()));
        device.settle();
        return device;
    }

    public Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        T view = front() == null || id == 0 ? null : front().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + front());
        return view;
    }

    /**
     * Plays one line: a call of the game's activity ("InitSdk 1001 key false url"), a static call of the
     * app by the engine ("com.example.Screen.show start") or a touch
     * ("type id text", "click id", "back", "wait seconds"); then lets the app settle.
     */
    public void play(String line) throws Exception {
        List<String> words = split(line);
        if (words.isEmpty()) return;
        String verb = words.remove(0);
        if (verb.equals("type")) {
            ((TextView) view(words.get(0))).setText(words.size() > 1 ? words.get(1) : "");
        } else if (verb.equals("click")) {
            view(words.get(0)).performClick();
        } else if (verb.equals("back")) {
            // a dialog shown over the front screen takes the key first
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == front()) {
                dialog.onBackPressed();
            } else {
                front().onBackPressed();
            }
        } else if (verb.equals("wait")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words.get(0)) * 1000)));
        } else if (verb.contains(".")) {
            callStatic(verb, words);
        } else {
            callGame(verb, words);
        }
        settle();
    }

    private void callGame(String name, List<String> words) throws Exception {
        Activity game = screens.get(0).get();
        if (!call(game, game.getClass(), name, words)) {
            throw new IllegalArgumentException("the game's activity has no " + name + " with " + words.size() + " arguments");
        }
    }

    /**
     * The engine's call of a public static method of the app ("com.example.Screen.show word"); the game's
     * activity goes where the method takes an Activity, as the engine passes its current activity.
     */
    private void callStatic(String name, List<String> words) throws Exception {
        String type = name.substring(0, name.lastIndexOf('.'));
        String method = name.substring(name.lastIndexOf('.') + 1);
        if (!call(null, Class.forName(type), method, words)) {
            throw new IllegalArgumentException(type + " has no static " + method + " with " + words.size() + " arguments");
        }
    }

    /**
     * Calls the public method of that name on the target (null: a static method) whose parameters,
     * Activities aside, take the words; false if there is none.
     */
    private boolean call(Object target, Class<?> type, String name, List<String> words) throws Exception {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || target == null && !Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] types = method.getParameterTypes();
            int activities = 0;
            for (Class<?> t : types) if (Activity.class.isAssignableFrom(t)) activities++;
            if (types.length - activities != words.size()) continue;
            Object[] args = new Object[types.length];
            for (int i = 0, word = 0; i < types.length; i++) {
                args[i] = Activity.class.isAssignableFrom(types[i]) ? screens.get(0).get() : convert(types[i], words.get(word++));
            }
            try {
                method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return true;
        }
        return false;
    }

    private static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == HashMap.class) {
            HashMap<String, String> map = new HashMap<>();
            for (String pair : word.split(",")) {
                if (pair.contains("=")) map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            return map;
        }
        return word;
    }

    /**
     * Words split at spaces; "double quotes" keep spaces, "" is an empty word.
     */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (c == ' ' && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /**
     * Runs the main looper, opens started activities, runs started services and closes finished
     * activities until nothing has happened for a while (network answers included).
     */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
    }

    private boolean step() throws Exception {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            open(intent);
            busy = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            busy = true;
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isFinishing()) {
                close(i);
                busy = true;
            }
        }
        if (ShadowToast.shownToastCount() > toasts.size()) {
            while (ShadowToast.shownToastCount() > toasts.size()) toasts.add(ShadowToast.getTextOfLatestToast());
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            busy = true;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tsdk");
        for (; logsSeen < logs.size(); logsSeen++) System.out.println("[tsdk] " + logs.get(logsSeen).msg);
        if (UnityPlayer.messages.size() > messagesSeen) {
            messagesSeen = UnityPlayer.messages.size();
            busy = true;
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            outsideIntents.add(intent);
            System.out.println("[intent] " + intent.getAction() + " " + intent.getData());
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                if (screen.get() == front()) {
                    screen.pause().newIntent(intent).resume();
                } else {
                    pauseFront();
                    screens.remove(screen);
                    screens.add(screen);
                    screen.restart().newIntent(intent).resume();
                }
                System.out.println("[screen] " + type.getSimpleName() + " to front");
                return;
            }
        }
        ShadowActivity.IntentForResult forResult = screens.isEmpty() ? null : shadowOf(front()).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(front()).getNextStartedActivityForResult();
        } else {
            forResult = null;
        }
        pauseFront();
        try {
            screens.add(Robolectric.buildActivity(type, intent).setup());
            if (forResult != null) requestCodes.put(front(), forResult.requestCode);
            System.out.println("[screen] " + type.getSimpleName() + " opens");
        } catch (RuntimeException e) {
            System.out.println("[screen] " + type.getSimpleName() + " could not open here: " + e);
            e.printStackTrace(System.out);
        }
    }

    private void pauseFront() {
        if (!screens.isEmpty() && !front().isFinishing()) screens.get(screens.size() - 1).pause().stop();
    }

    private void close(int index) {
        ActivityController<? extends Activity> screen = screens.remove(index);
        boolean wasFront = index == screens.size();
        screen.pause().stop().destroy();
        System.out.println("[screen] " + screen.get().getClass().getSimpleName() + " closes");
        Integer requestCode = requestCodes.remove(screen.get());
        if (screens.isEmpty()) {
            System.out.println("[device] the game has ended");
            return;
        }
        // a screen started for a result hands it to the screen under it
        if (requestCode != null) {
            shadowOf(front()).callOnActivityResult(requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        }
        if (wasFront && !front().isFinishing()) {
            screens.get(screens.size() - 1).restart().resume();
        }
    }

    /**
     * Runs an IntentService of the app as Android would; its work runs on the service's own thread.
     * Libraries' services (analytics) are not run here.
     */
    private void run(Intent intent) throws Exception {
        Class<?> type = null;
        try {
            type = Class.forName(app.getPackageManager().getServiceInfo(intent.getComponent(), 0).name);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // not a service of the app's manifest
        }
        if (type == null || !IntentService.class.isAssignableFrom(type)) return;
        System.out.println("[service] " + type.getSimpleName() + " " + intent.getAction());
        Robolectric.buildService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
    }
}

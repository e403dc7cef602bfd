/*
 * Checks the app from launch: the application class, the tracker, the AppsFlyer key and the
 * full-screen flags. It then covers a game reset, InitSdk and back navigation, and the loading
 * screen's start, stop and no-command paths.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.rendatix.tsdk.unity.Animation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void appStartsFullScreenAndReachesComponents() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CommonApplication);
        assertNotNull(((CommonApplication) RuntimeEnvironment.getApplication()).getTracker());
        assertEquals("PLACEHOLDER_DEV_KEY", AppsFlyerLib.getInstance().getDevKey());
        // The status bar is hidden through the window flag, and navigation through the system UI
        // flags.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // a reset brings up a new game activity in place of the old one
        play("ResetGameNow");
        assertTrue(game.isDestroyed());
        // The replacement becomes the sole screen and keeps navigation hidden.
        game = (UnityAndroid) device.front();
        assertEquals(1, device.screens.size());
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        play("InitSdk 1001 key false url", "back");
        // Back closed the login screen, leaving only the game, with Flurry's session active.
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals(1, device.screens.size());
        play("back");
        // Back on the game itself finishes it and empties the stack.
        assertTrue(game.isFinishing());
        assertTrue(device.screens.isEmpty());
    }

    @Test
    public void loadingScreenTurnsOnStartAndClosesOnStopOrNoCmd() throws Exception {
        Animation.showLoadingView(game, "start");
        device.settle();
        assertTrue(device.front() instanceof Animation);
        View ring = device.view("lv_circularring");
        // The ring animates on start, and stop clears its animation as it closes the screen.
        assertNotNull(ring.getAnimation());

        Animation.showLoadingView(game, "stop");
        device.settle();
        assertFalse(device.front() instanceof Animation);
        assertNull(ring.getAnimation());

        // Started without a command, the loading screen closes itself.
        game.startActivity(new Intent(game, Animation.class));
        device.settle();
        assertFalse(device.front() instanceof Animation);
    }
}

/*
 * Plays the login screens end to end against the host: a new account with its code countdown, each
 * refusal toast, and the register screen surviving a stop or an early exit. screensOf counts the
 * screens on the device's stack by activity class, so the tests can tell when the login screens
 * have closed.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.jaldedex.jlsdk.DetailedFragment;
import com.jaldedex.jlsdk.FxService;
import com.jaldedex.jlsdk.RegisterFragment;
import com.jaldedex.jlsdk.utils.SPUtils;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

public class LoginTest extends AppTestBase {
    private long screensOf(Class<?> type) {
        return device.screens.stream().filter(screen -> type.isInstance(screen.get())).count();
    }

    @Test
    public void newPlayerGetsCodeRegistersAndLogsIn() throws Exception {
        String user = "7999" + System.currentTimeMillis() % 10000000;
        play("InitSdk 1001 key false url");
        assertTrue(device.front() instanceof DetailedFragment);
        play("click btn_login_register", "type ed_register_user " + user, "type ed_register_lock secret1");
        // The clock moves a second before the code is requested; the countdown then starts at 60s
        // and disables the button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        play("click btn_register_code");
        Button code = device.view("btn_register_code");
        assertEquals("60s", code.getText().toString());
        assertFalse(code.isClickable());
        play("wait 1");
        // One simulated second later the label reads 59s.
        assertEquals("59s", code.getText().toString());

        int from = serverLog.length();
        play("type ed_register_code 4321", "click ed_register_ok");
        // The host must have received the typed code as a form field.
        serverSays(from, "code=4321&");
        // Registration closed its own screen, leaving only the login screen.
        assertEquals(1, screensOf(DetailedFragment.class));
        play("type ed_login_user " + user, "type ed_login_pwd secret1", "click btn_login");
        String login = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // The openId is a 1 followed by five digits, and session, timestamp and sign must each be
        // non-empty.
        assertTrue(login, login.matches("Main.SDKMessage: login_success!\\(\\+\\*\\+\\)openIdk\\(!#!\\)1\\d{5}v.*"));
        for (String field : new String[]{"sessionk(!#!)", "timestampk(!#!)", "signk(!#!)"}) {
            assertFalse(login.contains(field + "v(!*!)"));
        }
        assertTrue(login.contains("loginTypek(!#!)Accountv(!*!)"));
        // A successful login closes every login screen.
        assertEquals(0, screensOf(DetailedFragment.class));

        // the login SDK's floating view follows the game's activity through the platform's delegate
        assertTrue(FxService.fse.isShown());
        // Opening loading brings back the login screen and hides the floating view; back closes
        // that screen and shows the view again.
        play("OpenLoading");
        assertFalse(FxService.fse.isShown());
        assertTrue(device.front() instanceof DetailedFragment);
        play("back");
        assertTrue(FxService.fse.isShown());
        // leaving the login screen ends that login, so the next one opens
        play("OpenLoading");
        assertTrue(device.front() instanceof DetailedFragment);
    }

    @Test
    public void registrationAndLoginRefusalsShowTheirToasts() throws Exception {
        String user = login();
        play("Exchange", "click btn_login_register", "type ed_register_code 1234", "type ed_register_user \"\"", "click ed_register_ok");
        // After Exchange the register screen can be reached again; an empty name is refused first.
        assertEquals("Please enter your account and password", device.toasts.get(device.toasts.size() - 1));
        play("type ed_register_user " + user, "type ed_register_lock short", "click ed_register_ok");
        // The password "short" has five characters, one under the minimum.
        assertEquals("The password must have at least 6 characters", device.toasts.get(device.toasts.size() - 1));
        play("type ed_register_lock secret1", "click ed_register_ok");
        assertEquals("This phone number is already registered", device.toasts.get(device.toasts.size() - 1));

        play("click registerback", "type ed_login_user " + user, "type ed_login_pwd wrong12", "click btn_login");
        assertEquals("The password is incorrect", device.toasts.get(device.toasts.size() - 1));
        play("type ed_login_user 70000000000", "click btn_login");
        assertEquals("This account does not exist", device.toasts.get(device.toasts.size() - 1));
        assertTrue(device.front() instanceof DetailedFragment);
    }

    @Test
    public void registerScreenKeepsBindModeOverAStopAndOutlivesItsAnswer() throws Exception {
        String user = "7998" + System.currentTimeMillis() % 10000000;
        play("InitSdk 1001 key false url");
        Activity loginScreen = device.front();
        // bind mode: the screen, stopped while the player reads the code, binds on its return
        RegisterFragment.initpwd("1");
        play("click btn_login_register");
        device.screens.get(device.screens.size() - 1).pause().stop().restart().resume();
        play("type ed_register_user " + user, "type ed_register_lock secret1", "type ed_register_code 1234", "click ed_register_ok");
        assertSame(loginScreen, device.front());
        assertEquals(user, SPUtils.getString(loginScreen, "name", ""));

        // the player leaves before the server answers that the number is taken
        play("click btn_login_register", "type ed_register_user " + user);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        device.view("btn_register_code").performClick();
        // The screen is removed from the device's list first so that settle stops driving it; the
        // host's later answer must reach a destroyed screen without changing the front.
        ActivityController<? extends Activity> register = device.screens.remove(device.screens.size() - 1);
        register.get().onBackPressed();
        register.pause().stop().destroy();
        device.settle();
        assertSame(loginScreen, device.front());
    }
}

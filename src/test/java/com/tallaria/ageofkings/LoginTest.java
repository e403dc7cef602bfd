package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.jaldedex.jlsdk.DetailedFragment;
import com.jaldedex.jlsdk.FxService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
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
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        play("click btn_register_code");
        Button code = device.view("btn_register_code");
        assertEquals("60s", code.getText().toString());
        assertFalse(code.isClickable());
        play("wait 1");
        assertEquals("59s", code.getText().toString());

        play("click ed_register_ok");
        assertEquals(1, screensOf(DetailedFragment.class));
        play("type ed_login_user " + user, "type ed_login_pwd secret1", "click btn_login");
        String login = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertTrue(login, login.matches("Main.SDKMessage: login_success!\\(\\+\\*\\+\\)openIdk\\(!#!\\)1\\d{5}v.*"));
        for (String field : new String[]{"sessionk(!#!)", "timestampk(!#!)", "signk(!#!)"}) {
            assertFalse(login.contains(field + "v(!*!)"));
        }
        assertTrue(login.contains("loginTypek(!#!)Accountv(!*!)"));
        assertEquals(0, screensOf(DetailedFragment.class));

        // the login SDK's floating view follows the game's activity through the platform's delegate
        assertTrue(FxService.fse.isShown());
        play("OpenLoading");
        assertFalse(FxService.fse.isShown());
        assertTrue(device.front() instanceof DetailedFragment);
        play("back");
        assertTrue(FxService.fse.isShown());
    }

    @Test
    public void registrationAndLoginRefusalsShowTheirToasts() throws Exception {
        String user = login();
        play("Exchange", "click btn_login_register", "type ed_register_user \"\"", "click ed_register_ok");
        assertEquals("Please enter your account and password", device.toasts.get(device.toasts.size() - 1));
        play("type ed_register_user " + user, "type ed_register_lock short", "click ed_register_ok");
        assertEquals("The password must have at least 6 characters", device.toasts.get(device.toasts.size() - 1));
        play("type ed_register_lock secret1", "click ed_register_ok");
        assertEquals("This phone number is already registered", device.toasts.get(device.toasts.size() - 1));

        play("click registerback", "type ed_login_user " + user, "type ed_login_pwd wrong12", "click btn_login");
        assertEquals("The password is incorrect", device.toasts.get(device.toasts.size() - 1));
        play("type ed_login_user 70000000000", "click btn_login");
        assertEquals("This account does not exist", device.toasts.get(device.toasts.size() - 1));
        assertTrue(device.front() instanceof DetailedFragment);
    }
}

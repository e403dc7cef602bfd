/*
 * Checks InitSdk against the host: the success message, the app info request it sends, the login
 * screen it opens and the recharge rate it reads. It also checks the errors for an unknown app, an
 * unreachable host and unknown component names.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldedex.jlsdk.DetailedFragment;
import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.ILogin;
import com.rendatix.tsdk.Platform;
import com.rendatix.tsdk.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SetupTest extends AppTestBase {
    @Test
    public void initSdkSetsUpComponentsAndStartsLogin() throws Exception {
        int from = serverLog.length();
        play("InitSdk 1001 key false url");
        assertTrue(unityGot("InitSdk_success"));
        // The request body must carry appId 1001 and canId 660.
        serverSays(from, "/app/info {\"appId\":1001,\"canId\":660");
        assertTrue(device.front() instanceof DetailedFragment);
        assertEquals(100, Platform.getInstance().getAppInfo().getRechargeRate());
    }

    @Test
    public void initSdkFailsWhenTheServerRefusesOrIsDown() throws Exception {
        play("InitSdk 9999 key false url");
        assertTrue(unityGot("InitSdk_Error!(+*+)unknown app"));
        // Stopped after the first refusal so the second InitSdk meets no host; the messages are
        // cleared so that only its answer can match.
        stopServer();
        try {
            com.unity3d.player.UnityPlayer.messages.clear();
            play("InitSdk 1001 key false url");
            assertTrue(unityGot("InitSdk_Error!(+*+)service host not reached"));
            // With no host, no login screen opens, so the game stays in front.
            assertTrue(device.front() instanceof UnityAndroid);
        } finally {
            // Restarted even on failure, so the rest of the run has a host.
            startServer();
        }
    }

    @Test
    public void unknownComponentAnswersError() throws Exception {
        play("InitSdk 1001 key false url");
        final List<String> errors = new ArrayList<>();
        Platform.getInstance().doExtendAction("nope", new IExtendFunction.Callback() {
            public void onSuccess(String data) {
            }

            public void onError(int code, String message) {
                errors.add(code + " " + message);
            }
        }, "price", "[]");
        Platform.getInstance().login("flurry", new ILogin.Callback() {
            public void onSuccess(UserInfo user) {
            }

            public void onError(int code, String message) {
                errors.add(code + " " + message);
            }
        }, false);
        // Both answers use code -1 and name the missing component, in call order.
        assertEquals("[-1 no extend component nope, -1 no login component flurry]", errors.toString());
    }
}

/*
 * Exercises the social component's Facebook and VK actions through doExtendAction, collecting each
 * success or error as one string in answers, in the order they arrive. The tests cover argument
 * checks, the dialogs answering their caller, and the VK group calls coming back with VK's error.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.Platform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends AppTestBase {
    /**
     * Successes read "ok" plus the data; errors read the code and the message.
     */
    private final List<String> answers = new ArrayList<>();
    private final IExtendFunction.Callback callback = new IExtendFunction.Callback() {
        public void onSuccess(String data) {
            answers.add("ok " + data);
        }

        public void onError(int code, String message) {
            answers.add(code + " " + message);
        }
    };

    private void action(String action, String... args) {
        Platform.getInstance().doExtendAction("ru_baoruite_android", callback, action, args);
    }

    @Test
    public void shareAfterAccountLoginOpensFacebookShare() throws Exception {
        login();
        play("share img7 Hero project");
        assertEquals("FacebookActivity", device.front().getClass().getSimpleName());
    }

    @Test
    public void facebookDialogsAnswerTheirCaller() throws Exception {
        play("InitSdk 1001 key false url", "back");
        // The invite with an empty second argument is refused with -3, while the share opens the
        // Facebook screen; backing out of it answers user cancel.
        action("fb_invite", "https://fb.me/1", "");
        action("fb_share", "https://example.org/a.jpg");
        device.settle();
        assertEquals("FacebookActivity", device.front().getClass().getSimpleName());
        play("back");
        assertEquals("[-3 can not show, -1 user cancel]", answers.toString());
    }

    @Test
    public void vkGroupActionsReachVkAndComeBackWithItsError() throws Exception {
        play("InitSdk 1001 key false url");
        action("vk_enterGroup", "129548639");
        action("vk_leaveGroup", "129548639");
        // Settles on each poll so that answers posted back to the main thread are delivered, for
        // up to 30 s.
        waitFor(() -> {
            device.settle();
            return answers.size() == 2;
        }, 30000);
        // Each answer may be VK's error or a failed attempt; success is not expected.
        for (String answer : answers) assertTrue(answer, answer.startsWith("-4 error") || answer.equals("-3 attempt failed"));
    }

    @Test
    public void socialActionsCheckTheirArguments() throws Exception {
        play("InitSdk 1001 key true url");
        action("vk_share", "photo", "link", "title");
        action("vk_enterGroup");
        action("vk_leaveGroup", "1", "2");
        action("fb_invite");
        action("fb_share");
        action("fb_share", "", "");
        action("vk_wall");
        // Six argument errors, then vk_wall answered as an unknown command.
        assertEquals("[-1 wrong param, -1 wrong param, -1 wrong param, -1 wrong param, -1 wrong param, -1 wrong param, -1 command ont found]",
                answers.toString());

        // The unknown command from Unity is logged under the tsdk tag.
        play("fbAskForGift gold Hero 100 0=1");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tsdk");
        assertEquals("command ont found", logs.get(logs.size() - 1).msg);
    }
}

/*
 * Checks that game-script calls made after login reach the AppsFlyer stub and the test server, and
 * that a support ticket is posted and the help page opens in Russian. Each test notes the server
 * log's length right after login, so its checks read only what was written after that point.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.rendatix.tsdk.Platform;

import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;

public class TrackingTest extends AppTestBase {
    @Test
    public void gameEventsReachComponentsAndServer() throws Exception {
        login();
        int from = serverLog.length();
        // AppsFlyerLib is a shared singleton, so its event list is cleared to keep the exact
        // comparison below to this test's events.
        AppsFlyerLib.getInstance().getEvents().clear();
        // Two reports, at levels 5 and 6: the log must show level 5 and must not show level 6.
        play("ReportGameData 1 S1 42 Hero 5", "ReportGameData 1 S1 42 Hero 6");
        serverSays(from, "\"name\":\"LOGIN\"");
        serverSays(from, "\"serverName\":\"S1\",\"gameUid\":\"42\",\"gameNickname\":\"Hero\",\"gameLevel\":5}");
        assertFalse(serverLog.substring(from).contains("\"gameLevel\":6"));

        play("CustomEvent ROLE_LEVEL_UP 10", "CustomEvent ROLE_LEVEL_UP 7", "switchAccount FACEBOOK", "createNewAccount",
                "SetCompletionEvent intro", "QuestCompletionEvent q1 3", "TutorialCompletionEvent t1");
        // Only the login and the level-10 event reach AppsFlyer; level 7 and the account and
        // completion calls add nothing here.
        assertEquals("[af_login, af_level_achieved10 {af_level=10}]", AppsFlyerLib.getInstance().getEvents().toString());
        serverSays(from, "\"name\":\"UPGRADE\",\"params\":{\"level\":\"10\"}");
        assertFalse(serverLog.substring(from).contains("\"level\":\"7\""));
        for (String event : new String[]{"switchAccountfacebook", "switchAccountgoogle", "createNewAccount",
                "STEP_COMPLETION\",\"params\":{\"stepName\":\"intro\"}", "QUEST_COMPLETION\",\"params\":{\"questId\":3,\"questName\":\"q1\"}",
                "TUTORIAL_COMPLETION\",\"params\":{\"stepName\":\"t1\"}"}) {
            serverSays(from, "\"name\":\"" + event);
        }

        // a sale without a price: Google Analytics leaves it out, the event still goes on
        Platform.getInstance().trackEvent("RECHARGE", new HashMap<String, Object>());
        serverSays(from, "\"name\":\"RECHARGE\"");
    }

    @Test
    public void ticketIsPostedAndHelpOpensInRussian() throws Exception {
        login();
        int from = serverLog.length();
        // The quotes keep "Shop is empty" as one argument.
        play("SentTicketSystem 79990000000 \"Shop is empty\"");
        serverSays(from, "\"type\":\"BUG\",\"contact\":\"79990000000\",\"content\":\"Shop is empty\"");

        play("ShowHelp");
        String url = device.outsideIntents.get(0).getDataString();
        assertEquals("http://127.0.0.1:18089/help?lang=ru&appId=1001", url);
        // The "\A" delimiter makes the first token the whole stream, so this reads the full page.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // (?s) lets .* cross newlines; a run of four or more Cyrillic letters counts as Russian
        // text, and the page is the failure message.
        assertTrue(page, page.contains("lang=\"ru\"") && page.matches("(?s).*[а-яА-Я]{4,}.*"));
    }
}

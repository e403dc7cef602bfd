/*
 * Checks how the Google purchase log is handled by the delivery and consume services: which logged
 * records a retry pass resends, keeps or drops, what an unreadable log does, and that a failed
 * query or consume leaves nothing to deliver. Each test starts from the SDK initialised and the
 * log emptied, and it seeds and inspects the log through the same shared preferences the services
 * use.
 */
package com.rendatix.tsdk.plugin.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tallaria.ageofkings.AppTestBase;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Purchase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeliveryRulesTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences log;

    @Before
    public void setUp() throws Exception {
        play("InitSdk 1001 key false url");
        log = app.getSharedPreferences("com.rendatix.tsdk.plugin.google.purchase_log", Context.MODE_PRIVATE);
        // Cleared with commit, so the services read an empty log when each test starts.
        log.edit().clear().commit();
    }

    /**
     * Builds a logged record the way the services store it: purchase JSON, signature, retry count
     * and the time of the last try in milliseconds.
     */
    private static String trade(int retry, long lastRetry) throws Exception {
        return new JSONObject().put("mOriginalJson", "{\"developerPayload\":\"1\"}").put("mSignature", "s")
                .put("mRetry", retry).put("mLastRetry", lastRetry).toString();
    }

    @Test
    public void refusedDeliveriesAreRetriedOnScheduleAndDroppedAfterTen() throws Exception {
        long now = System.currentTimeMillis();
        // Four records bracket the retry rules: untried and last tried 296 s ago is resent with
        // its count raised to 1; 290 s ago is left alone; three tries and 29 minutes ago is left
        // alone; ten tries, the last five hours ago, is removed.
        log.edit().putString("due", trade(0, now - 296000)).putString("early", trade(0, now - 290000))
                .putString("late", trade(3, now - 29 * 60000)).putString("last", trade(10, now - 5 * 3600000)).commit();
        ProductDeliveryService.startActionRetryDelivery(app);
        device.settle();
        assertEquals(1, new JSONObject(log.getString("due", "")).getInt("mRetry"));
        assertTrue(new JSONObject(log.getString("due", "")).getLong("mLastRetry") >= now);
        assertEquals(trade(0, now - 290000), log.getString("early", ""));
        assertEquals(trade(3, now - 29 * 60000), log.getString("late", ""));
        assertFalse(log.contains("last"));

        // A fresh delivery that the server refuses stays logged, with no retries counted yet.
        ProductDeliveryService.startActionDelivery(app, "77", new JSONObject().put("mOriginalJson", "{}").put("mSignature", "s").toString());
        device.settle();
        assertEquals(0, new JSONObject(log.getString("77", "")).getInt("mRetry"));

        // no answer at all: the record is kept for a retry
        stopServer();
        ProductDeliveryService.startActionDelivery(app, "78", new JSONObject().put("mOriginalJson", "{}").put("mSignature", "s").toString());
        device.settle();
        assertEquals(0, new JSONObject(log.getString("78", "")).getInt("mRetry"));
    }

    @Test
    public void unreadableLogIsCleared() throws Exception {
        log.edit().putString("good", trade(0, System.currentTimeMillis())).putString("bad", "not json").commit();
        ProductDeliveryService.startActionRetryDelivery(app);
        device.settle();
        // One unparseable record empties the whole log, the readable record included.
        assertTrue(log.getAll().isEmpty());
    }

    @Test
    public void failedQueryOrConsumeDeliversNothing() throws Exception {
        final boolean[] consumed = {false};
        // The stub helper reports query failure code 6 with no inventory, and it flags any consume
        // attempt.
        ConsumeService.setupIabHelper(new IabHelper(app, "key") {
            @Override
            public void queryInventorySync(QueryInventoryFinishedListener listener) {
                listener.onQueryInventoryFinished(new IabResult(6, "query failed"), null);
            }

            @Override
            public void consumeSync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
                consumed[0] = true;
            }
        });
        ConsumeService service = Robolectric.buildService(ConsumeService.class).create().get();
        ConsumeService.startActionRetryConsume(app);
        // The started intent is handed to the service by hand, so the query runs synchronously
        // before the check.
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        assertFalse(consumed[0]);

        // the real helper: consuming a purchase that is not owned fails, so it is not delivered
        ConsumeService.setupIabHelper(new IabHelper(app, "key"));
        ConsumeService.startActionConsume(app, new Purchase("inapp", "{\"productId\":\"sku_a\",\"developerPayload\":\"5\"}", "s").toJsonString());
        device.settle();
        assertTrue(log.getAll().isEmpty());
    }
}

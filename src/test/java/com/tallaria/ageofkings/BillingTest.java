/*
 * Drives the Google billing component through the game's commands after a fresh account login:
 * catalogue prices, parameter checks, an unpaid purchase and a paid one. Each purchase is judged
 * by the host's log, the Unity messages, the tracked AppsFlyer events and the billing preferences
 * left behind.
 */
package com.tallaria.ageofkings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.Platform;
import com.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BillingTest extends AppTestBase {
    @Test
    public void productListSendsCataloguePrices() throws Exception {
        login();
        play("productList 0=sku_b,1=sku_a,2=sku_unknown");
        // The unknown sku is left out of the answer, and the two known ones carry their catalogue
        // prices.
        assertTrue(unityGot("Main.SDKMessageFaceBook: Product!(+*+)productk(!#!){\"sku_b\":\"379,00 ₽\",\"sku_a\":\"75,00 ₽\"}v(!*!)"));

        final List<String> errors = new ArrayList<>();
        IExtendFunction.Callback callback = new IExtendFunction.Callback() {
            public void onSuccess(String data) {
            }

            public void onError(int code, String message) {
                errors.add(code + " " + message);
            }
        };
        Platform.getInstance().doExtendAction("google", callback, "price");
        Platform.getInstance().doExtendAction("google", callback, "price", "sku_a");
        Platform.getInstance().doExtendAction("google", callback, "track-transaction", "sku_a", "A", "1", "", "10");
        // Price with no argument, price with a stray sku, and track-transaction with an empty
        // argument are each refused.
        assertEquals("[-1 wrong param size, -1 wrong param, -1 wrong param]", errors.toString());
    }

    @Test
    public void unpaidPurchaseIsRechargeError() throws Exception {
        login();
        int from = serverLog.length();
        play("buyProduct sku_a 1 42 extra 7500");
        serverSays(from, "order/create");
        // The order is created on the host first; then the unpaid purchase fails and leaves no
        // stored purchase.
        assertTrue(unityGot("recharge_error!(+*+)purchase failed"));
        assertTrue(game.getSharedPreferences("billing_standin", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedDeliveredAndTracked() throws Exception {
        login();
        int from = serverLog.length();
        AppsFlyerLib.getInstance().getEvents().clear();
        // Reset in finally, so a failure here cannot leave later purchases paid.
        IabHelper.setPaidForTest(true);
        try {
            play("buyProduct sku_a 1 42 extra 7500");
        } finally {
            IabHelper.setPaidForTest(false);
        }
        assertTrue(unityGot("recharge_success"));
        String tracked = AppsFlyerLib.getInstance().getEvents().toString();
        // Revenue 75 is sku_a's catalogue price of 75,00.
        assertTrue(tracked, tracked.startsWith("[af_purchase {") && tracked.contains("af_revenue=75") && tracked.contains("af_content_id=sku_a"));
        serverSays(from, "delivered");
        assertTrue(game.getSharedPreferences("billing_standin", Context.MODE_PRIVATE).getAll().isEmpty());
        // Both preference stores are empty, so the purchase was consumed and its delivery record
        // removed.
        assertTrue(game.getSharedPreferences("com.rendatix.tsdk.plugin.google.purchase_log", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}

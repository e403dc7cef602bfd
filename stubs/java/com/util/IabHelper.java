// Billing stand-in for the Play billing helper; Google Play's billing service is not here. Purchases
// answer UNPAID unless a test's own setPaidForTest(true) says paid. Owned purchases stay in the
// SharedPreferences file "billing_standin" (sku -> Purchase.toJsonString()) until consumed.
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final Properties CATALOGUE = new Properties();
    private static final Random RND = new Random();
    private static volatile boolean sPaid = false;

    static {
        try (InputStream in = IabHelper.class.getResourceAsStream("catalogue.properties")) {
            if (in != null) CATALOGUE.load(in);
        } catch (Exception e) {
            Log.w(TAG, "no catalogue", e);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mKey;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    private volatile boolean mSetupDone;
    private String mAsyncOp;

    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        mContext = app != null ? app : ctx;
        mKey = base64PublicKey;
    }

    /** For tests only: while false (the default) every purchase answers unpaid. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /** Setup always succeeds; the answer is posted on the main looper. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Unlike the real helper, no Play billing service is bound, so setup cannot report billing
        // as unavailable; code 0 is Play Billing's OK.
        mMain.post(() -> {
            mSetupDone = true;
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        });
    }

    /** No billing activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The real helper returns true for its own request code and ends the purchase there; here
        // the listener is called from launchPurchaseFlow instead.
        return false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // No purchase screen is started, unlike the real helper; act and requestCode are ignored,
        // and the answer comes on a later main-looper turn.
        mMain.post(() -> {
            IabResult result;
            Purchase purchase = null;
            synchronized (this) {
                if (!sPaid) {
                    // Code 1 is Play Billing's user-cancelled code, 4 is item unavailable and 7 is
                    // item already owned.
                    result = new IabResult(1, "Purchase not paid.");
                } else if (!CATALOGUE.containsKey(sku)) {
                    result = new IabResult(4, "Item unavailable: " + sku);
                } else if (prefs().contains(sku)) {
                    result = new IabResult(7, "Item already owned: " + sku);
                } else {
                    purchase = newPurchase(sku, extraData);
                    prefs().edit().putString(sku, purchase.toJsonString()).commit();
                    result = new IabResult(0, "Success");
                }
                mAsyncOp = null;
            }
            if (mDebug) Log.d(TAG, "purchase " + sku + ": " + result);
            listener.onIabPurchaseFinished(result, purchase);
        });
    }

    /** Answers on the calling thread with all owned purchases and no SKU details. */
    public void queryInventorySync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone();
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory loaded."), owned(new Inventory()));
    }

    /** Owned purchases plus details of the asked SKUs found in the catalogue, on the main looper. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        Inventory inv = new Inventory();
        List<String> skus = new ArrayList<>();
        if (querySkuDetails && moreItemSkus != null) skus.addAll(moreItemSkus);
        if (querySkuDetails && moreSubsSkus != null) skus.addAll(moreSubsSkus);
        for (String sku : skus) {
            // Prices come from catalogue.properties next to this class, not from Google Play; SKUs
            // missing there get no details.
            String price = sku == null ? null : CATALOGUE.getProperty(sku);
            if (price != null) inv.mSkuMap.put(sku, new SkuDetails(sku, price));
        }
        mMain.post(() -> {
            synchronized (this) {
                owned(inv);
                mAsyncOp = null;
            }
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory loaded."), inv);
        });
    }

    public void consumeSync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone();
        listener.onConsumeFinished(purchase, consume(purchase));
    }

    public void consumeSync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone();
        List<IabResult> results = new ArrayList<>();
        for (Purchase p : purchases) results.add(consume(p));
        listener.onConsumeMultiFinished(purchases, results);
    }

    private synchronized IabResult consume(Purchase p) {
        if (p == null || p.getSku() == null || !prefs().contains(p.getSku())) {
            // Code 8 is Play Billing's item-not-owned code.
            return new IabResult(8, "Item not owned.");
        }
        prefs().edit().remove(p.getSku()).commit();
        return new IabResult(0, "Consumed.");
    }

    private synchronized Inventory owned(Inventory inv) {
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            try {
                inv.mPurchaseMap.put(e.getKey(), Purchase.fromJsonString(String.valueOf(e.getValue())));
            } catch (Exception ex) {
                Log.w(TAG, "bad purchase " + e.getKey());
            }
        }
        return inv;
    }

    private Purchase newPurchase(String sku, String payload) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + (RND.nextLong() & Long.MAX_VALUE) % 1000000000000L)
                    .put("packageName", mContext.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
            // A plain stand-in signature, not an RSA one.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((json + mKey).getBytes(StandardCharsets.UTF_8));
            return new Purchase("inapp", json, Base64.encodeToString(hash, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("billing_standin", Context.MODE_PRIVATE);
    }

    private void checkSetupDone() {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
    }

    private synchronized void flagStartAsync(String op) throws IabAsyncInProgressException {
        checkSetupDone();
        if (mAsyncOp != null) throw new IabAsyncInProgressException(op + ": " + mAsyncOp + " is in progress");
        mAsyncOp = op;
    }
}

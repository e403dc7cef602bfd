/*
 * Consumes Google Play purchases on the IntentService worker thread and, after each successful
 * consumption, starts ProductDeliveryService. Two actions exist: one consumes a single purchase
 * rebuilt from JSON; the retry action queries the inventory and consumes every owned purchase.
 * Both use the static IabHelper, so setupIabHelper must be called before any intent is handled.
 * All consumption results pass through onConsumeResult, which starts delivery only on success.
 */
package com.rendatix.tsdk.plugin.google;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.rendatix.tsdk.Platform;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ConsumeService extends IntentService {
    private static final String ACTION_CONSUME = "com.rendatix.tsdk.plugin.google.action.consume";
    private static final String ACTION_RETRY_CONSUME = "com.rendatix.tsdk.plugin.google.action.retryConsume";

    /**
     * Extra carrying the serialized purchase for the consume action; its JSON must hold mItemType,
     * mOriginalJson and mSignature.
     */
    private static final String EXTRA_PURCHASE_JSON = "com.rendatix.tsdk.plugin.google.extra.PARAM1";

    /**
     * Shared by every instance of the service and set only through setupIabHelper.
     */
    static IabHelper mHelper;

    static void setupIabHelper(IabHelper helper) {
        mHelper = helper;
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            onConsumeResult(purchase, result);
        }
    };

    IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Results that arrive after the helper has been cleared are ignored.
            if (mHelper == null) {
                return;
            }
            // Purchases and results are matched by index, so results.get(i) is the outcome for
            // purchases.get(i).
            for (int i = 0; i < purchases.size(); i++) {
                onConsumeResult(purchases.get(i), results.get(i));
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null) return;

            // A failed query consumes nothing; a later retry action queries again.
            if (result.isFailure()) {
                return;
            }

            //获取所有未消耗的商品
            List<String> allOwnedSkus = inventory.getAllOwnedSkus();
            List<Purchase> ownedPurchases = new ArrayList<>();
            for (String sku : allOwnedSkus) {
                Purchase purchase = inventory.getPurchase(sku);
                ownedPurchases.add(purchase);
            }
            //调用批量消费接口
            try {
                // If another helper operation is in progress, these purchases stay owned until a
                // later retry.
                mHelper.consumeSync(ownedPurchases, onConsumeMultiFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        }
    };

    public ConsumeService() {
        super("ConsumeService");
    }

    /**
     * Delivery starts only when the helper is still set and this consumption succeeded.
     */
    public void onConsumeResult(Purchase purchase,IabResult result){
    //如果消耗失败，则直接返回
    if (mHelper == null || !result.isSuccess()) {
        return;
    }
    //开始发货
    JSONObject paramObject = new JSONObject();
        try {
            // The delivery payload holds the raw purchase JSON and its signature under these two
            // keys.
            paramObject.put("mOriginalJson", purchase.getOriginalJson());
            paramObject.put("mSignature", purchase.getSignature());
    } catch (Exception e) {
            e.printStackTrace();
        // If the payload can't be built, nothing is delivered for this purchase.
        return;
    }
    // The purchase's developer payload and the serialized JSON are passed to the delivery service.
    ProductDeliveryService.startActionDelivery(getApplicationContext(), purchase.getDeveloperPayload(), paramObject.toString());
  }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts this service to consume the given purchase. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionConsume(Context context, String purchaseJson) {
        Intent intent = new Intent(context, ConsumeService.class);
        intent.setAction(ACTION_CONSUME);
        intent.putExtra(EXTRA_PURCHASE_JSON, purchaseJson);
        context.startService(intent);
    }

    /**
     * Starts this service to consume all owned purchases again. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionRetryConsume(Context context) {
        Intent intent = new Intent(context, ConsumeService.class);
        intent.setAction(ACTION_RETRY_CONSUME);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // IntentService handles one intent at a time, so consume and retry requests queue behind
        // each other rather than running side by side.
        if (ACTION_CONSUME.equals(action)) {
            String purchaseJson = intent.getStringExtra(EXTRA_PURCHASE_JSON);

            Purchase purchase = null;
            try {
                JSONObject jsonObject = new JSONObject(purchaseJson);
                // A missing key or malformed JSON falls into the catch, and the request is dropped
                // without consuming anything.
                purchase = new Purchase(jsonObject.getString("mItemType"), jsonObject.getString("mOriginalJson"), jsonObject.getString("mSignature"));
                handleActionSingleConsume(purchase);
            } catch (Exception e) {
                //Json解析失败
            }


        } else if (ACTION_RETRY_CONSUME.equals(action)) {
            handleActionRetryConsume();
        }
    }

    private void handleActionSingleConsume(Purchase purchase) {
        try {
            // The result goes to mConsumeFinishedListener, which passes it on to onConsumeResult.
            mHelper.consumeSync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Platform.debug("consume action failed");
        }

    }

    private void handleActionRetryConsume() {

        try {
            // The inventory result goes to mGotInventoryListener, which consumes everything still
            // owned.
            mHelper.queryInventorySync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {

        }
    }
}

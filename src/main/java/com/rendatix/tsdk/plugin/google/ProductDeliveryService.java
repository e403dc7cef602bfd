/*
 * Reports Play purchases to the game server's google callback endpoint from a background
 * IntentService. It keeps a SharedPreferences log of failed reports so they can be sent again.
 * startActionDelivery sends one trade at once. startActionRetryDelivery, fired by a static Timer
 * that setup starts, resends each logged trade whose delay has passed. notifyServer posts every
 * trade and updates the log: a success removes the order's record, and a failure adds the record
 * or advances its retry count. Records are keyed by order id and hold the trade JSON plus the
 * retry count and the time of the last try.
 */
package com.rendatix.tsdk.plugin.google;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rendatix.tsdk.Platform;
import com.rendatix.tsdk.RequestHelper;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProductDeliveryService extends IntentService {
    private static final String ACTION_DELIVERY = "com.rendatix.tsdk.plugin.google.action.delivery";
    private static final String ACTION_RETRY_DELIVERY = "com.rendatix.tsdk.plugin.google.action.retryDelivery";

    private static final String EXTRA_ORDER_ID = "com.rendatix.tsdk.plugin.google.extra.PARAM1";
    private static final String EXTRA_TRADE = "com.rendatix.tsdk.plugin.google.extra.PARAM2";
    /**
     * Key, stored in a logged trade, for how many retries have failed; its value indexes
     * retrySpan.
     */
    static final String mRetryFlag = "mRetry";
    /**
     * Key for the epoch milliseconds of the last failed try.
     */
    static final String mLastRetryFlag = "mLastRetry";
    /**
     * Timer period of five minutes, equal to the shortest retry delay.
     */
    static final long timeInterval = 5*60*1000;
    static Context context;
    static Timer timer = new Timer();
    /**
     * Uses the context saved by setup, which stores it before scheduling this task.
     */
    static TimerTask task = new TimerTask() {
        @Override
        public void run() {
            startActionRetryDelivery(context.getApplicationContext());
        }
    };
    private SharedPreferences purchaseRecord;
    /**
     * Delay before each retry, indexed by retry count 0 to 10: three of 5 minutes, three of 30
     * minutes, one of 2 hours and four of 4 hours. notifyServer removes a record once its count
     * would pass 10, so the index stays in range.
     */
    final long[] retrySpan={5*60*1000,5*60*1000,5*60*1000,30*60*1000,30*60*1000,30*60*1000,2*60*60*1000,4*60*60*1000,4*60*60*1000,4*60*60*1000,4*60*60*1000};

    public ProductDeliveryService() {
        super("ProductDeliveryService");
    }

    static void setup(Context context){
        ProductDeliveryService.context = context;
        try {
            // Fires at once and then every five minutes. Scheduling the same TimerTask again
            // throws, so later setup calls are ignored and the first schedule stays.
            timer.schedule(task, 0, timeInterval);
        }catch (Exception e){

        }
    }

    public static void startActionDelivery(Context context,String orderId,String trade) {
        Intent intent = new Intent(context, ProductDeliveryService.class);
        intent.setAction(ACTION_DELIVERY);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_TRADE, trade);
        context.startService(intent);
    }

    public static void startActionRetryDelivery(Context context) {
        Intent intent = new Intent(context, ProductDeliveryService.class);
        intent.setAction(ACTION_RETRY_DELIVERY);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unknown actions are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DELIVERY.equals(action)) {
                final String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
                final String trade = intent.getStringExtra(EXTRA_TRADE);
                handleActionDelivery(orderId, trade);
            } else if (ACTION_RETRY_DELIVERY.equals(action)) {
                handleActionRetryDelivery();
            }
        }
    }

    private void handleActionDelivery(String orderId,String trade) {
        try {
            // A trade that is not valid JSON gets only a stack trace and is never logged for
            // retry.
            JSONObject json = new JSONObject(trade);
            notifyServer(orderId,json);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleActionRetryDelivery() {
        purchaseRecord = getSharedPreferences("com.rendatix.tsdk.plugin.google.purchase_log", MODE_PRIVATE);
        try {
            // Adding 5 s lets a record that falls due just after this tick go now rather than a
            // full period later. E.g. a last try at T with retry 3 waits 30 minutes, so it is sent
            // once now + 5 s passes T + 30 min.
            long currentTime = new Date().getTime()+5000;
            Map<String, ?> allContent = purchaseRecord.getAll();
            for(Map.Entry<String,?> entry : allContent.entrySet()){
                JSONObject trade = new JSONObject(entry.getValue().toString());
                int retry = trade.getInt(mRetryFlag);
                long lastRetry = trade.getLong(mLastRetryFlag);
                long timeLimit = lastRetry + retrySpan[retry];
                if(currentTime>timeLimit)
                    notifyServer(entry.getKey(),trade);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the loop, such as one unreadable record, clears the whole log.
            SharedPreferences.Editor editor = purchaseRecord.edit();
            editor.clear();
            editor.commit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loads the log before onHandleIntent runs on the worker thread, because notifyServer on
        // the delivery path also writes to purchaseRecord.
        if(purchaseRecord==null)
            purchaseRecord = getSharedPreferences("com.rendatix.tsdk.plugin.google.purchase_log", MODE_PRIVATE);
        return super.onStartCommand(intent,flags,startId);
    }

    void notifyServer(String orderId,JSONObject trade){
        String orderServer = Platform.getServicePath("google","callback");
        JSONObject json;
        Boolean isSuccess = false;
        try {
            json = RequestHelper.doPost(orderServer, trade);
            // No response counts as a failed try, so the record is kept for a retry.
            if (json == null) {
                Platform.debug("Deliver failed(-5)");
            } else {
                // Only resultCode 0 counts as delivered. Any other code, or a missing key, which
                // throws into the catch, is a failure.
                int resultCode = json.getInt("resultCode");
                if (resultCode == 0) {
                    isSuccess = true;
                    Platform.debug("Deliver Success");
                }else{
                    Platform.debug("Deliver failed(-6):"+resultCode);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Platform.debug("Deliver failed(-7)");
        }
        SharedPreferences.Editor editor = purchaseRecord.edit();
        if(isSuccess){
            editor.remove(orderId);
        }else{
            try {
                String trade_info = purchaseRecord.getString(orderId, "");
                // No stored record means this is the first failure, so the trade is logged with
                // retry 0 and the current time.
                if (trade_info.isEmpty()) {
                    trade.put(mRetryFlag, 0);
                    trade.put(mLastRetryFlag, new Date().getTime());
                    editor.putString(orderId, trade.toString());
                } else {
                    // Later failures read the count from the trade passed in, which on the retry
                    // path is the stored record. E.g. a failure at retry 10 makes 11, so the
                    // record is removed instead of kept.
                    int retryCount = trade.getInt(mRetryFlag);
                    retryCount = retryCount + 1;
                    if (retryCount > 10) {
                        editor.remove(orderId);
                    } else {
                        trade.put(mRetryFlag, retryCount);
                        trade.put(mLastRetryFlag, new Date().getTime());
                        editor.putString(orderId, trade.toString());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        editor.commit();
    }
}

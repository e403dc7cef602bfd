/*
 * Connects the game SDK's payment, tracking and extra-command interfaces to Google Play billing
 * through IabHelper, and to Google Analytics through a Tracker taken from the host Application.
 * onTSDKSetup reads the billing key from manifest meta-data, starts billing setup in the
 * background, starts the delivery retry timer and logs a START_GAME event. buyProduct runs setup
 * again while isGoogleServiceValid is still false. doBuy then launches the purchase flow and, on
 * success, hands the purchase to ConsumeService. The flow's result comes back through
 * onActivityResult, so the host must forward activity results here. doAction and trackEvent both
 * send their track-* names to the same analytics helpers.
 */
package com.rendatix.tsdk.plugin.google;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.rendatix.tsdk.AppInfo;
import com.rendatix.tsdk.Component;
import com.rendatix.tsdk.IExtendFunction;
import com.rendatix.tsdk.IPayment;
import com.rendatix.tsdk.ITrack;
import com.rendatix.tsdk.Platform;
import com.util.IabBroadcastReceiver;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;
import com.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleComponent  extends Component implements IPayment,IExtendFunction,ITrack,IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Request code for the purchase flow; results carrying it come back through onActivityResult
     * to mHelper.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Set true only after a successful billing setup, either in onTSDKSetup or in buyProduct. The
     * price command refuses to run while it is false, and buyProduct runs setup again first.
     */
    private boolean isGoogleServiceValid = false;
    private Tracker mTracker;
    /**
     * Manifest meta-data key whose string value is given to IabHelper when it is built.
     */
    static final String tsdk_secret_key = "tsdk_secret_key";
    /**
     * The Helper object
     */
    IabHelper mHelper;
    /**
     * Callback of the latest buyProduct call. doBuy's listener reports to this field, so a new buy
     * made before the last one finishes replaces where the earlier result goes.
     */
    IPayment.Callback paymentCallback;

    public GoogleComponent(){
        super("google");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public boolean onBeforeExit(Platform.ExitCallback callback) {
        // There is nothing to clean up before exit, so exit is confirmed at once and true is
        // returned.
        callback.onSuccess();
        return true;
    }

    /**
     *
     * @param info
     * @param callback
     */
    @Override
    public void onTSDKSetup(AppInfo info, SetupCallback callback) {
        // The host Application must implement IApplication. This cast sits outside the try, so a
        // mismatch throws out of setup rather than reaching callback.onError.
        mTracker = ((IApplication) activity.getApplication()).getTracker();
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // If the manifest has no meta-data at all, metaData is null and this line throws,
            // which the catch turns into error -1.
            String secretKey = bundle.getString(tsdk_secret_key);
            mHelper = new IabHelper(activity, secretKey);
        }catch (Exception e){
            e.printStackTrace();
            callback.onError(-1,"google:get secret key failed");
            return;
        }

        mHelper.enableDebugLogging(false);

        // Setup completes asynchronously, so the onSuccess below can run before billing is ready.
        // Only isGoogleServiceValid shows that billing is ready.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                // ConsumeService needs the ready helper before it can consume, and the retry then
                // consumes purchases left over from an earlier run.
                ConsumeService.setupIabHelper(mHelper);
                //处理上次应该消耗的商品
                ConsumeService.startActionRetryConsume(activity);
                isGoogleServiceValid = true;
            }
        });
        // Starts the five-minute timer that resends undelivered purchases to the server.
        ProductDeliveryService.setup(activity);
        callback.onSuccess();
        // Sent after mTracker was set at the top of this method, which trackEvent relies on.
        trackEvent("START_GAME",null);
    }

    @Override
    public void receivedBroadcast() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        // handleActivityResult returns false for results that are not from its purchase flow, and
        // those go on to the base component.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, pass it on to the component
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void recharge(long orderId, int coins, int rechargeRate, String serverId, String gameUid, String userdata, IPayment.Callback callback) {

    }

    void doBuy(final long orderId, String sku){
        // The order id is the purchase's developer payload as a decimal string, e.g. order 42
        // becomes "42", tying the Play purchase to the game order.
        String payload = String.valueOf(orderId);
        try {
            mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (mHelper == null) {
                                paymentCallback.onError(-1, "not init");
                            } else if (result.isFailure()) {
                                // 7: item already owned
                                if (result.getResponse() == 7) {
                                    ConsumeService.startActionRetryConsume(activity);
                                    Toast.makeText(activity, "Приложение обрабатывает последний заказ, пожалуйста, повторите попытку позже.", Toast.LENGTH_LONG).show();
                                }
                                paymentCallback.onError(-2, "purchase failed");
                            } else {
                                // Success is reported as soon as consumption is started, not when
                                // it finishes.
                                ConsumeService.startActionConsume(activity, purchase.toJsonString());
                                paymentCallback.onSuccess();
                            }
                        }
                    }
                    ,payload);
        }catch (IllegalStateException ise) {
            // A launch that throws IllegalStateException reports -2; any other exception reports
            // -3.
            paymentCallback.onError(-2, "connect to google play failed");
            return;
        }catch (Exception e){
           paymentCallback.onError(-3, "unknown error");
        }
    }

    @Override
    public void buyProduct(final long orderId, final String productId, final String serverId, final String gameUid, String userdata, IPayment.Callback callback) {
        paymentCallback = callback;
        // Setup may have failed or not yet finished at startup, so it is tried again before
        // buying. If it fails, only a toast is shown.
        if(!isGoogleServiceValid){
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Toast.makeText(activity,"Не удается осуществить платеж. Убедитесь, что у вас установлен google play и к вашему аккаунту привязана банковская карта.", Toast.LENGTH_LONG).show();
                    }else {
                        ConsumeService.setupIabHelper(mHelper);
                        //处理上次应该消耗的商品
                        ConsumeService.startActionRetryConsume(activity);
                        isGoogleServiceValid = true;
                        // Buying goes on only from inside the setup listener, once the helper is
                        // ready.
                        doBuy(orderId, productId);
                    }
                }
            });
        }else{
            doBuy(orderId, productId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends a screen view named searchResults, with the product as an impression at position 1 in
     * the "Search Results" list.
     */
    public void trackProductSelect(String productId, String productName){
        Product product = new Product()
                .setId(productId)
                .setName(productName)
                .setPosition(1);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addImpression(product, "Search Results");
        mTracker.setScreenName("searchResults");
        mTracker.send(builder.build());
    }
    /**
     * Sends a product detail action under the screen name product.
     */
    public void trackProductDetail(String productId, String productName){
        Product product = new Product()
                .setId(productId)
                .setName(productName)
                .setPosition(1);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders
                .ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);
        mTracker.setScreenName("product");
        mTracker.send(builder.build());
    }
    /**
     * revenue is parsed as a double for both the item price and the transaction revenue, and coins
     * becomes the variant. E.g. revenue "4.99" gives price 4.99, quantity 1 and revenue 4.99. A
     * non-numeric revenue throws NumberFormatException to the caller before anything is sent.
     */
    public void trackTransaction(String productId, String productName,String orderId,String revenue,String coins){
        Product product = new Product()
                .setId(productId)
                .setName(productName)
                .setVariant(coins)
                .setPrice(Double.parseDouble(revenue))
                .setQuantity(1);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(orderId)
                .setTransactionRevenue(Double.parseDouble(revenue));

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);
        mTracker.setScreenName("transaction");
        mTracker.send(builder.build());
    }
    public void trackTransactionStep(String productId, String productName,String step){
        Product product = new Product()
                .setId(productId)
                .setName(productName);
        // step must be an integer string, or NumberFormatException is thrown before sending. The
        // screen name keeps the raw step, e.g. "2" gives checkoutStep2.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(Integer.parseInt(step));
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);
        mTracker.setScreenName("checkoutStep"+step);
        mTracker.send(builder.build());
    }

    @Override
    public void doAction(IExtendFunction.Callback callback, String cmd, String... params) {
        // price queries Play prices, and the track-* commands send analytics and then report the
        // fixed text "no sure". Unknown commands get -1.
        switch (cmd){
            case "price":{
                if(!isGoogleServiceValid){
                    callback.onError(-2,"google service not valid");
                    return;
                }
                // params[0] must be a JSON array of SKU strings, e.g. ["gem_10","gem_50"]; any
                // further params are ignored.
                if(params.length == 0){
                    callback.onError(-1,"wrong param size");
                    return;
                }
                final List< String > sku_list = new ArrayList<>();
                try {
                    JSONArray json = new JSONArray(params[0]);
                    for(int i =0;i<json.length();i++){
                        sku_list.add(json.getString(i));
                    }
                }catch (JSONException e){
                    callback.onError(-1,"wrong param");
                    return;
                }
                try {
                    // Asks for details of these SKUs; the answer arrives later in the listener,
                    // which is where the callback is called.
                    mHelper.queryInventoryAsync(true, sku_list, null,
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    if (mHelper == null) return;
                                    // Is it a failure?
                                    if (result.isFailure()) {
                                        callback.onError(-1, "Failed to query inventory: " + result);
                                        return;
                                    }
                                    // Maps each SKU that has details to its price string. SKUs
                                    // without details are left out, so a list of only unknown SKUs
                                    // yields {}.
                                    JSONObject skuDetailObj = new JSONObject();
                                    for (String sku : sku_list) {
                                        SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                        if (skuDetails == null) continue;
                                        try {
                                            skuDetailObj.put(sku, skuDetails.getPrice());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            callback.onError(-1, "save price info failed");
                                            return;
                                        }

                                    }

                                    callback.onSuccess(skuDetailObj.toString());
                                }
                            });
                } catch (IllegalStateException ise) {
                    callback.onError(-2,"connect to google play failed");
                    return;
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // An operation already running on the helper ends the query here with -3.
                    callback.onError(-3,"query price exception");
                    return;
                }

                break;
            }
            case "track-pro-select":{
                // Expects exactly productId and productName.
                if(params.length!=2){
                    callback.onError(-1,"wrong param size");
                    return;
                }
                trackProductSelect(params[0],params[1]);
                callback.onSuccess("no sure");
                break;
            }
            case "track-pro-detail":{
                if(params.length!=2){
                    callback.onError(-1,"wrong param size");
                    return;
                }
                trackProductDetail(params[0],params[1]);
                callback.onSuccess("no sure");
                break;
            }
            case "track-transaction":{
                // Expects productId, productName, orderId, revenue and coins in that order; a
                // non-numeric revenue gives -1 instead of success.
                if(params.length!=5){
                    callback.onError(-1,"wrong param size");
                    return;
                }
                try {
                    trackTransaction(params[0],params[1],params[2],params[3],params[4]);
                }catch (NumberFormatException e){
                    callback.onError(-1,"wrong param");
                    return;
                }
                callback.onSuccess("no sure");
                break;
            }
            case "track-checkout-step":{
                // Expects productId, productName and step. A NumberFormatException from the step
                // is not caught here.
                if(params.length!=3){
                    callback.onError(-1,"wrong param size");
                    return;
                }
                trackTransactionStep(params[0],params[1],params[2]);
                callback.onSuccess("no sure");
                break;
            }
            default:{
                callback.onError(-1,"command ont found");
                break;
            }
        }
    }

    @Override
    public void trackEvent(String eventName, Map eventParams) {
        // Names without a case are ignored. eventParams is read only by the cases that need it, so
        // START_GAME and LOGIN accept null.
        switch (eventName){
            // START_GAME and LOGIN send an event whose only field is the event name as its
            // category.
            case "START_GAME":{
                // Build and send an Event.
                // 开始运行
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventName)
                        .build());
                break;
            }
            case "LOGIN":{
                // Build and send an Event.
                //登陆
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventName)
                        .build());
                break;
            }
            case "RECHARGE":{
                //充值
                String productId = "";
                String productName = "";
                String orderId = "";
                String revenue = "";
                String coins = "";
                // A missing key becomes "". A missing "price" then makes trackTransaction fail to
                // parse the revenue, and the event is not sent.
                if(eventParams.get("productId")!=null)
                    productId = eventParams.get("productId").toString();
                if(eventParams.get("productName")!=null)
                    productName = eventParams.get("productName").toString();
                if(eventParams.get("orderId")!=null)
                    orderId = eventParams.get("orderId").toString();
                if(eventParams.get("price")!=null)
                    revenue = eventParams.get("price").toString();
                if(eventParams.get("coins")!=null)
                    coins = eventParams.get("coins").toString();

                try {
                    trackTransaction(productId,productName,orderId,revenue,coins);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                break;
            }
            // The level key must be present. Its string form becomes the event action, e.g. level
            // 12 gives action "12".
            case "UPGRADE":{
                //角色升级
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventName)
                        .setAction(eventParams.get("level").toString())
                        .build());
                break;
            }
            // track-pro-select and track-pro-detail read productId and productName, and each
            // missing key stays an empty string.
            case "track-pro-select":{
                String productId = "";
                String productName = "";
                if(eventParams.get("productId")!=null)
                    productId = eventParams.get("productId").toString();
                if(eventParams.get("productName")!=null)
                    productName = eventParams.get("productName").toString();
                trackProductSelect(productId,productName);
                break;
            }
            case "track-pro-detail":{
                String productId = "";
                String productName = "";
                if(eventParams.get("productId")!=null)
                    productId = eventParams.get("productId").toString();
                if(eventParams.get("productName")!=null)
                    productName = eventParams.get("productName").toString();
                trackProductDetail(productId,productName);
                break;
            }
            // Same key mapping as RECHARGE, so a missing or non-numeric price means nothing is
            // sent.
            case "track-transaction":{
                String productId = "";
                String productName = "";
                String orderId = "";
                String revenue = "";
                String coins = "";
                if(eventParams.get("productId")!=null)
                    productId = eventParams.get("productId").toString();
                if(eventParams.get("productName")!=null)
                    productName = eventParams.get("productName").toString();
                if(eventParams.get("orderId")!=null)
                    orderId = eventParams.get("orderId").toString();
                if(eventParams.get("price")!=null)
                    revenue = eventParams.get("price").toString();
                if(eventParams.get("coins")!=null)
                    coins = eventParams.get("coins").toString();

                try {
                    trackTransaction(productId,productName,orderId,revenue,coins);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                break;
            }
            // A missing step stays empty, so parsing it in trackTransactionStep throws
            // NumberFormatException out of trackEvent.
            case "track-checkout-step":{
                String productId = "";
                String productName = "";
                String step = "";
                if(eventParams.get("productId") != null)
                    productId = eventParams.get("productId").toString();
                if(eventParams.get("productName") != null)
                    productName = eventParams.get("productName").toString();
                if(eventParams.get("step") != null)
                    step = eventParams.get("step").toString();
                trackTransactionStep(productId,productName,step);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void reportGameData(String serverId, String serverName, String gameUid, String gameNickname, int gameLevel) {

    }
}

/*
 * Runs one Google Play in-app purchase for a single product per instance. The constructor copies
 * the product, order, price and extra values from the args map, builds the listeners and connects
 * an IabHelper. Once setup succeeds it queries the inventory. The inventory listener then either
 * consumes a leftover purchase of the same product or starts the purchase flow with request code
 * 1001. The activity-result callback installed in ActivityCallbackHolder hands results to the
 * helper, submits successful orders to the server and logs a Facebook purchase event. onDestroy
 * disposes and nulls iabHelper, and the setup callback and every listener check for that null
 * before doing anything.
 */
package com.mivonor.utils.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.Listener.ActivityCallbackHolder;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.ApiRequests;
import com.mivonor.utils.AppInfoUtils;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.googleutil.IabHelper;
import com.mivonor.utils.googleutil.IabResult;
import com.mivonor.utils.googleutil.Inventory;
import com.mivonor.utils.googleutil.Purchase;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.TreeMap;

import org.json.JSONException;

public final class GooglePayHelper {

    /**
     * productId is compared with inventory and purchase SKUs, orderId and price go to the server,
     * and price is also parsed as a number for the purchase event. Keys missing from args leave
     * these fields null.
     */
    String logTag = "GooglePay", productId, orderId, price, extra;
    Context context;
    IabHelper iabHelper;
    IabHelper.QueryInventoryFinishedListener inventoryListener;
    IabHelper.OnConsumeFinishedListener consumeListener;
    IabHelper.OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Receives the server response of ApiRequests.payOrder; it is built in initListeners from
     * PaymentUtils.payCallback.
     */
    ResponseCallback orderRecorder;

    /**
     * Setup is asynchronous, so the constructor returns before any inventory query or purchase
     * starts. Expected args keys are "product_id", "ext", "order" and "money".
     */
    public GooglePayHelper(final Context context, TreeMap<String, String> args) {
        this.context = context;
        this.productId = args.get("product_id");
        this.extra = args.get("ext");
        this.orderId = args.get("order");
        this.price = args.get("money");
        // An empty key or one containing a space takes the else branch. There only a toast is
        // shown: no listeners are built, iabHelper stays null and ActivityCallbackHolder.callback
        // is not replaced.
        if (!TextUtils.isEmpty(SdkConfig.getGooglePayKey()) && !SdkConfig.getGooglePayKey().contains(" ")) {
            if (SdkConfig.isDebugMode()) {
                Log.e(logTag, "payBase64参数：" + SdkConfig.getGooglePayKey());
            }
            // Listeners are created before setup starts so that inventoryListener is already
            // assigned when the setup callback passes it to queryInventoryAsync.
            initListeners();
            // 创建IabHelper对象
            iabHelper = new IabHelper(this.context, SdkConfig.getGooglePayKey());
            // 启用日志
            iabHelper.enableDebugLogging(SdkConfig.isDebugMode());
            // 启动初始化，连接到GooglePlay Service
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                // 与Google Play Service连接完成后回调
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.e(logTag, "Setup finished.");
                    // On setup failure no inventory query or purchase follows and no pay result is
                    // sent to the game listener. The toast appears only in debug mode.
                    if (result.isFailure()) {
                        Log.e(logTag, "Setup finished." + result);
                        if (SdkConfig.isDebugMode()) {
                            Toast.makeText(GooglePayHelper.this.context, "初始化谷歌支付失败，" + result,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // iabHelper can already be null here if onDestroy ran while setup was still
                    // pending.
                    if (iabHelper == null) {
                        return;
                    }
                    // 添加询问 - 需要查询，以便我们知道我们已经购买了什么.
                    Log.e(logTag, "Setup successful. Querying inventory.");
                    try {
                        iabHelper.queryInventoryAsync(inventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // If another async operation is running, the query is skipped and the
                        // purchase never starts for this instance.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(context, "谷歌支付参数未添加", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs a SHA key hash of each signing certificate in debug mode, then assigns the three
     * billing listeners and orderRecorder. It also overwrites the static
     * ActivityCallbackHolder.callback, so activity results dispatched through that holder reach
     * the most recently created helper.
     */
    private void initListeners() {
        // 打印签名的KeyHash
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // One Base64 hash is produced per signature; the digest is computed even when debug
            // mode is off and the result is not logged.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                if (SdkConfig.isDebugMode()) {
                    Log.d("KeyHash:", "KeyHash:" + keyHash);
                }
            }
        } catch (Exception e) {
            // A hashing error is only logged, and the listeners below are still created.
            Log.e("key", "error: " + e.toString());
            e.printStackTrace();
        }
        // 创建返回结果监听器
        consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.e(logTag, "消耗完。 result: " + result);
                if (iabHelper == null) {
                    return;
                }
                if (result.isSuccess()) {
                    Log.e(logTag, "消费成功。Provisioning.");

                } else {
                    Log.e(logTag, "Error while consuming: " + result);
                    Log.e(logTag, "Setup finished." + result);
                    if (SdkConfig.isDebugMode()) {
                        Toast.makeText(context, "消费谷歌商品失败，" + result, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Chooses the next step after the inventory query: on failure, consume the test SKU and
        // stop; on a leftover purchase of productId, consume it and stop; otherwise launch the
        // purchase flow.
        inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                try {
                    Log.i(logTag, "查询库存完成.");
                    if (iabHelper == null) {
                        return;
                    }
                    if (result.isFailure()) {
                        Log.e(logTag, "查询库存失败： 价格：: " + price + " 商品：" + productId + "  公钥：" + SdkConfig.getGooglePayKey());
                        Toast.makeText(context, "查询库存失败，请检查谷歌支付参数" + result, Toast.LENGTH_SHORT)
                                .show();
                        // The process name fills both the packageName field and the purchaseToken
                        // of the test purchase built below.
                        String packageName = AppInfoUtils.getProcessName(context);
                        Purchase purchase = null;
                        try {
                            purchase = new Purchase("inapp", "{\"packageName\": " + packageName + "," +
                                    "\"orderId\":\"transactionId.android.test.purchased\"," +
                                    "\"productId\":\"android.test.purchased\"," +
                                    "\"developerPayload\":\"\"," +
                                    "\"purchaseTime\":0," +
                                    "\"purchaseState\":0," +
                                    "\"purchaseToken\":\"inapp:" + packageName + ":android.test.purchased\"}", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        iabHelper.consumeAsync(purchase, null);
                        return;
                    }
                    // A purchase of productId still in the inventory has not been consumed. It is
                    // consumed first, and this instance returns without launching a new purchase.
                    Purchase pendingPurchase = inventory.getPurchase(productId);
                    if (pendingPurchase != null) {
                        // 有一个先前未消耗的购买，在此启动消耗.
                        try {
                            iabHelper.consumeAsync(inventory.getPurchase(productId), consumeListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.e(logTag, "Error consuming gas. Another async operation in progress.");
                            Toast.makeText(context, "谷歌商品消耗失败，Error consuming gas. Another async " +
                                    "operation in progress", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // 没有未消耗的购买，发起购买流程.
                    try {
                        // context must be an Activity; a failed cast or launch error is caught and
                        // only logged. Request code 1001 is the value onActivityResult checks, and
                        // extra is passed as the flow's extra data.
                        iabHelper.launchPurchaseFlow((Activity) context, productId, 1001, purchaseListener, extra);
                    } catch (Exception e) {
                        Log.e(logTag, "toBuyGooglepay: 发生错误" + e.toString());
                        e.printStackTrace();
                    }
                    // Logged even when the launch above threw.
                    Log.e(logTag, "初始库存查询完成；启用主用户界面.");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "查询库存失败，请检查谷歌支付参数", Toast.LENGTH_SHORT).show();
                    Log.e(logTag, "查询库存失败： 价格：: " + price + " 商品：" + productId);
                }
            }
        };
        // A failed purchase reports CODE_FAILED to the game listener unless the failure is a
        // signature verification failure. A successful purchase whose SKU matches is consumed, and
        // no success is reported from here.
        purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.e(logTag, "Purchase finished: " + result);
                if (iabHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    Log.e(logTag, "Error purchasing: " + result);
                    // 签名校验失败的订单仍会提交服务器，由服务器回调结果
                    if (result.getResponse() != IabHelper.IABHELPER_VERIFICATION_FAILED) {
                        CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
                    }
                    return;
                }
                // A purchase for a different SKU is ignored and left unconsumed.
                if (!purchase.getSku().equals(productId)) {
                    return;
                }
                try {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(logTag, "Error consuming gas. Another async operation in progress." + e.toString());
                    Log.e(logTag, "消耗： 价格：: " + price + " 商品：" + productId);
                    Toast.makeText(context, "消耗商品失败，请检查谷歌支付参数" + result, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
        orderRecorder = PaymentUtils.payCallback(context);
        // The static holder keeps only one callback, so a later GooglePayHelper replaces this one.
        ActivityCallbackHolder.callback = new ActivityCallbackHolder.ActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.i(logTag, "接收订单返回信息");
                if (iabHelper == null) {
                    return;
                }
                // Pass on the activity result to the helper for handling
                try {
                    // The helper runs first so that purchaseListener fires. The server submission
                    // below runs whether or not the helper handled the result.
                    if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                        Log.e(logTag, "onActivityResult handled by IABUtil.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 取消购买时可能没有返回数据
                if (requestCode == 1001 && data != null) {

                    Log.i(logTag, "发送订单返回信息");
                    // A missing RESPONSE_CODE defaults to OK; the value is only logged.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_OK);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    if (SdkConfig.isDebugMode()) {
                        Log.e(logTag, "responseCode：： " + responseCode);
                        Log.e(logTag, "purchaseData：： " + purchaseData);
                        Log.e(logTag, "dataSignature：： " + dataSignature);
                    }
                    // Only RESULT_OK submits the order. This also covers purchases that
                    // purchaseListener saw as verification failures, leaving the verdict to the
                    // server.
                    if (resultCode == Activity.RESULT_OK) {
                        // 购买成功，提交订单信息
                        ApiRequests.payOrder(false, purchaseData, orderId, price, dataSignature,
                                "11", orderRecorder);
                        Bundle params = new Bundle();
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, purchaseData);
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, orderId);
                        // price must be a numeric string, for example "4.99", which becomes
                        // BigDecimal 4.99 and is logged as USD. Otherwise Double.parseDouble
                        // throws, and no try in this method wraps it.
                        AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(Double.parseDouble(price)),
                                Currency.getInstance("USD"), params);
                    }
                }

            }

            // After this, the setup callback and the listeners return early because iabHelper is
            // null.
            @Override
            public void onDestroy() {
                Log.d(logTag, "Destroying helper.");
                if (iabHelper != null) {
                    try {
                        iabHelper.dispose();
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared even if dispose threw, so no later callback uses a disposed helper.
                iabHelper = null;
            }
        };
    }
}

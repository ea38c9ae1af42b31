/*
 * Keeps the payment state shared by the payment classes in static fields and sends the preorder
 * request that starts a payment. initPay stores the context, pay type and order info when asked
 * to, then posts them to "api/pay/preloaded". On success it copies the server's order and ext
 * values into the order info and logs an initiated-checkout event to Facebook app events. For type
 * "11" it then hands the parameters to GooglePayHelper. Failures go to the CZManager listener as
 * CODE_FAILED. PreloadCallback and PayUiTask read the same static fields later, so they must be
 * set before those run.
 */
package com.mivonor.utils.googlepay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mivonor.CZInfo;
import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.AppPreferences;
import com.facebook.appevents.AppEventsLogger;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 远程callback的类，以及其在的支付调用的功能
 */
public final class PaymentUtils {
    /**
     * Set only by initPay when isLanding is true; stays null until such a call has been made.
     */
    public static Context appContext = null;
    public static String payType = null;
    public static CZInfo payInfo;

    /**
     * 提交订单信息时的回调
     */
    public static ResponseCallback payCallback(Context context) {
        // Success and failure are both passed straight to the shared listener's onPay, with no
        // check of the response body.
        return new ResponseCallback(context, false) {
            @Override
            public void onSuccess(JSONObject obj) {
                Log.i("PayUtils", "发送订单信息成功");
                CZManager.getCallBackListener().onPay(CZListener.CODE_SUCCESS);
            }

            @Override
            public void onFailure(String errorResponse) {
                Log.e("PayUtils", "发送订单失败." + errorResponse);
                CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
            }
        };
    }

    /**
     * 初始化支付，发送预下单请求
     * isLanding为true时先保存传入的参数，否则沿用已保存的参数
     */
    public static void initPay(boolean isLanding, Context context, String type, CZInfo info) {

        // With false, the fields saved by an earlier call are reused and the context, type and
        // info arguments are ignored.
        if (isLanding) {
            payType = type;
            payInfo = info;
            appContext = context;
        }

        // Reads from the stored context rather than the argument, so a call with isLanding false
        // still finds the uid.
        String uid = AppPreferences.getUid(appContext);

        ResponseCallback payCallback = new ResponseCallback(appContext, true) {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // The "data" field holds a JSON string, not an object, so it is parsed a
                    // second time.
                    JSONObject data = new JSONObject(obj.getString("data"));
                    payInfo.put("order", data.getString("order"));
                    payInfo.put("ext", data.getString("ext"));

                    // Built after order and ext are put, so these parameters carry the server's
                    // values.
                    final TreeMap<String, String> payParams = payInfo.getStringParameter();
                    // fb统计
                    String content = data.toString();
                    String orderId = payParams.get("order");
                    // Any type other than "11" is labelled PayPal in the event.
                    String contentType = payType.equals("11") ? "GooglePay" : "PayPal";
                    String currency = payParams.get("fee_type");
                    // A missing or non-numeric money value throws here, and the catch below
                    // reports CODE_FAILED.
                    double money = Double.parseDouble(payParams.get("money"));
                    AppEventsLogger logger = AppEventsLogger.newLogger(appContext);
                    Bundle bundle = new Bundle();
                    bundle.putString("fb_content", content);
                    bundle.putString("fb_content_id", orderId);
                    bundle.putString("fb_content_type", contentType);
                    bundle.putInt("fb_num_items", 1);
                    bundle.putInt("fb_payment_info_available", 1);
                    bundle.putString("fb_currency", currency);
                    logger.logEvent("fb_mobile_initiated_checkout", money, bundle);

                    // Type "12" only logs the event, and any other type also logs an error. Only
                    // "11" goes on to a payment flow.
                    if (payType.equals("11")) {
                        new GooglePayHelper(appContext, payParams);
                    } else if (!payType.equals("12")) {
                        Log.e("PayUtils", "支付出现问题toThirdPay");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
            }
        };
        // Added after the callback is built but before sending, so the request body carries
        // pay_type, uid and trade_type "app".
        payInfo.addBodyParameter("pay_type", payType);
        payInfo.addBodyParameter("uid", uid);
        payInfo.addBodyParameter("trade_type", "app");
        HttpRequestHelper.sendRequest("api/pay/preloaded", true, payInfo, payCallback);
    }
}

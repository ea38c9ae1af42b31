/*
 * Handles the server's reply to a payment preload request and picks the next step. If
 * "data.default" is anything other than 1, it re-runs PaymentUtils.initPay with the saved state
 * and type "11". If it is 1, it opens the pay dialog on the UI thread. JSON errors and request
 * failures are reported as CODE_FAILED.
 */
package com.mivonor.utils.googlepay;

import android.app.Activity;
import android.content.Context;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付回调，服务端返回请求，从而足以调用google支付
 */
public final class PreloadCallback extends ResponseCallback {

    public PreloadCallback(Context context) {
        super(context, true);
    }

    @Override
    public void onSuccess(JSONObject obj) {
        try {
            JSONObject data = new JSONObject(obj.getString("data"));
            // For example, default 0 gives true and goes to initPay, while default 1 opens the
            // dialog.
            boolean isLanding = data.getInt("default") != 1;
            if (isLanding) {
                // Passes false so initPay keeps the state that is already saved instead of
                // overwriting it.
                PaymentUtils.initPay(false, PaymentUtils.appContext, "11", PaymentUtils.payInfo);
            } else {
                ((Activity) PaymentUtils.appContext).runOnUiThread(new PayUiTask());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
        }
    }

    @Override
    public void onFailure(String errorResponse) {
        CZManager.getCallBackListener().onPay(CZListener.CODE_FAILED);
    }
}

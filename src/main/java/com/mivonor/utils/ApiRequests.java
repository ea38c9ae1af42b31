/*
 * Sends form-body requests to the server for account registration and for a Google purchase the
 * server must check. On a first submission payOrder also saves the purchase as a row in a local
 * order table. Both first sends and retries record the order id as current in SdkConfig, so a
 * later call with retry=true resends the same data without adding a row.
 */
package com.mivonor.utils;

import android.content.ContentValues;

import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.RequestParams;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.database.DatabaseHelper;

/**
 * 账号注册与谷歌订单提交的接口请求
 */
public final class ApiRequests {

    /**
     * 注册账号，成功时data.user为账号
     */
    public static void register(String account, String password, ResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("user", account);
        params.addBodyParameter("password", password);
        HttpRequestHelper.sendRequest("api/user/register", false, params, callback);
    }

    /**
     * 提交谷歌支付订单给服务器校验；首次提交先存入order_table，服务器确认前每分钟重新提交
     */
    public static void payOrder(boolean retry, String purchaseData, String orderId, String orderAmount,
                                String dataSignature, String payType, ResponseCallback callback) {
        // Only first submissions are stored; a retry relies on the row saved earlier, so retries
        // add no rows.
        if (!retry) {
            ContentValues values = new ContentValues();
            values.put("purchaseData", purchaseData);
            values.put("dataSignature", dataSignature);
            values.put("orderId", orderId);
            values.put("orderAmount", orderAmount);
            values.put("payType", payType);
            // The uid is read from AppPreferences once for the row and again for the request body.
            values.put("uid", AppPreferences.getUid(DatabaseHelper.context));
            DatabaseHelper.database.insert("order_table", null, values);
        }
        // Set before the request goes out, for first sends and for retries alike.
        SdkConfig.setCurrentOrder(orderId);
        RequestParams params = new RequestParams();
        params.addBodyParameter("uid", AppPreferences.getUid(DatabaseHelper.context));
        params.addBodyParameter("order", orderId);
        params.addBodyParameter("money", orderAmount);
        params.addBodyParameter("pay_type", payType);
        params.addBodyParameter("purchase_data", purchaseData);
        params.addBodyParameter("data_signature", dataSignature);
        HttpRequestHelper.sendRequest("api/pay/google-notify", false, params, callback);
    }
}

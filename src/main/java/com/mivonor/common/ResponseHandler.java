/*
 * Processes one server reply on the UI thread for a ResponseCallback. A reply that contains
 * "success" with code "1" first removes the current order from the local order table. The reply is
 * then parsed, its error text is toasted in error mode "2", and code "1" goes to onSuccess while
 * other codes go to onFailure. Code "1002" first starts a token refresh or a logout. The loading
 * dialog is closed after the callback, and text that is not JSON, such as the network-error
 * message, is reported through onFailure.
 */
package com.mivonor.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivonor.CZManager;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.database.DatabaseHelper;
import com.mivonor.utils.login.LoginRetryCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  返回的处理方式
 */
final class ResponseHandler implements Runnable {
    final ResponseCallback callback;

    final String response;

    ResponseHandler(ResponseCallback callback, String response) {
        this.callback = callback;
        this.response = response;
    }

    /**
     * Posted through runOnUiThread by HttpRequestHelper, so the callbacks and toasts happen on the
     * main thread.
     */
    public final void run() {
        String result = response;
        try {
            if (SdkConfig.isDebugMode()) {
                Log.d("json", result);
            }


            // Only a success reply (code "1") that reads "success" clears the current order row.
            if (result.contains("success") && "1".equals(new JSONObject(result).optString("code"))) {
                try {
                    // An empty pending order id deletes nothing. Errors here are only logged and
                    // do not stop the reply from being handled.
                    String orderId = SdkConfig.getCurrentOrder();
                    if (!TextUtils.isEmpty(orderId)) {
                        DatabaseHelper.database.delete("order_table", "orderId = ?", new String[]{orderId});
                        SdkConfig.setCurrentOrder("");
                        Log.i("SqLiteDBUtils", "delete success");
                    }
                } catch (Exception e) {
                    Log.e("SqLiteDBUtils", "数据删除出现问题" + e.toString());
                }
            }

            //handle the json data
            String code = "0";
            JSONObject dataJSON = new JSONObject(result);
            // A reply without a code keeps "0" and is treated as a failure.
            if (dataJSON.has("code")) {
                code = dataJSON.getString("code");
            }

            //show toast
            if (dataJSON.has("error") && "2".equals(callback.errorMode)) {
                // In error mode "2" the error text is toasted as well as passed on to onFailure.
                ToastUtil.showToast(callback.context, dataJSON.getString("error"));
            }


            if (code.equals("1")) {//the success mask
                //回调成功
                callback.onSuccess(dataJSON);
            } else {

                int status = -1;

                // Codes "1001" to "1009" map to status 0 to 8; for example, "1002" gives 1, and
                // any other code leaves -1.
                switch (code) {
                    case "1001":
                        status = 0;
                        break;
                    case "1002":
                        status = 1;
                        break;
                    case "1003":
                        status = 2;
                        break;
                    case "1004":

                        status = 3;
                        break;
                    case "1005":
                        status = 4;
                        break;
                    case "1006":
                        status = 5;
                        break;
                    case "1007":
                        status = 6;

                        break;
                    case "1008":
                        status = 7;
                        break;
                    case "1009":
                        status = 8;

                        break;
                }

                // Only status 1, that is code "1002", has an action.
                switch (status) {
                    case 1://the token has expired and try for trying to refresh it

                        //try for the refresh here
                        Context context = callback.context;
                        String refreshToken = AppPreferences.getRefreshToken(context);
                        // With no stored refresh token the user is logged out instead.
                        if (TextUtils.isEmpty(refreshToken)) {
                            //if the refresh token is null, then logout straightly
                            CZManager.logout(context);
                        } else {
                            //if with the refresh token, then try refresh and login
                            RequestParams params = new RequestParams();
                            params.addBodyParameter("refresh_token", AppPreferences.getRefreshToken(context));
                            params.addBodyParameter("grant_type", AppPreferences.getTokenType(context));
                            params.addBodyParameter("client_id", SdkConfig.getClientId());
                            params.addBodyParameter("client_secret", SdkConfig.getClientSecret());
                            params.addBodyParameter("scope", "*");
                            // The refresh is sent as a new request with the login check on, and
                            // LoginRetryCallback handles its reply.
                            HttpRequestHelper.sendRequest("api/oauth/token",
                                    true, params, new LoginRetryCallback(context, context));
                        }
                        break;
                }
                // onFailure is still called for code "1002", even after the refresh has started.
                callback.onFailure(dataJSON.toString());
            }
            // Closed only after onSuccess or onFailure has returned.
            callback.closeLoading();
        } catch (JSONException e) {
            // 返回的不是JSON（如网络错误信息），按失败回调
            e.printStackTrace();
            callback.closeLoading();
            // Here the dialog closes first, and the raw text is passed on unparsed.
            callback.onFailure(result);
        } catch (Exception e) {

            e.printStackTrace();
            // Any other exception, including a runtime exception thrown by onSuccess or onFailure,
            // only closes the dialog; the caller gets no further callback.
            callback.closeLoading();
        }
    }
}

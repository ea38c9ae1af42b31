/*
 * Handles the relate-key response. It stores the Google pay key and web client id in SdkConfig and
 * also saves the client id as google_web_id in user_info. Whether parsing works or not, it sets
 * googleInfoLoaded and notifies SdkManager's state listener, which may start the resume flow. A
 * failed request instead reports an init failure to the game listener.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关联key请求回调
 */
final class GoogleInfoCallback extends ResponseCallback {
    GoogleInfoCallback(Context context){
        super(context, false);
    }

    @Override
    public void onSuccess(JSONObject json) {
        try {
            JSONObject jsonData = json.getJSONObject("data");
            String googlePayBase64 = jsonData.getString("googlePayBase64");
            String googleWebClientId = jsonData.getString("googleWebClientId");
            // Empty values leave any earlier SdkConfig settings in place.
            if (!TextUtils.isEmpty(googlePayBase64)) {
                SdkConfig.setGooglePayKey(googlePayBase64);
            }
            if (!TextUtils.isEmpty(googleWebClientId)) {
                SdkConfig.setGoogleWebClientId(googleWebClientId);
                SharedPreferences.Editor editor = SdkManager.appContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                editor.putString("google_web_id", googleWebClientId);
                editor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // finally also runs when a field is missing, so a malformed response still counts as
            // loaded and cannot block the start-up dialog.
            SdkManager.googleInfoLoaded = true;
            SdkManager.stateListener.onStateChanged();
        }
    }

    @Override
    public void onFailure(String msg) {
        CZManager.getCallBackListener().onInit(CZListener.CODE_FAILED,msg);
    }
}

/*
 * Saves the notice settings from the get-notice response into user_info, where
 * SdkManager.showNotice reads notice_show_context as the notice text; failures leave the stored
 * values unchanged.
 */
package com.mivonor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonor.common.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告信息请求回调
 */
final class NoticeCallback extends ResponseCallback {

    NoticeCallback(Context context) {
        super(context, false);
    }

    @Override
    public void onSuccess(JSONObject json) {
        try {
            // data is a JSON string and is parsed again. A missing show or text field throws
            // before the editor is touched, so both keys are written together or not at all.
            JSONObject jsonData = new JSONObject(json.getString("data"));
            String show = jsonData.getString("show");
            String text = jsonData.getString("text");

            SharedPreferences.Editor editor = SdkManager.appContext.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
            editor.putString("notice_show_type",show);
            editor.putString("notice_show_context",text);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String msg) {

    }
}

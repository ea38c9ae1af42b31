/*
 * On a successful init request, marks the SDK initialized, notifies SdkManager's state listener
 * and passes the raw response to the game's init listener. A failure reports CODE_FAILED with the
 * message.
 */
package com.mivonor.utils;

import android.content.Context;

import com.mivonor.CZManager;
import com.mivonor.Listener.CZListener;
import com.mivonor.common.ResponseCallback;

import org.json.JSONObject;

/**
 * sdk初始化请求回调
 */
final class InitResponseCallback extends ResponseCallback {
    InitResponseCallback(Context context) {
        super(context, true);
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Set before notifying because onStateChanged checks this flag.
        SdkManager.initialized = true;
        SdkManager.stateListener.onStateChanged();
        CZManager.getCallBackListener().onInit(CZListener.CODE_SUCCESS,json.toString());
    }

    @Override
    public void onFailure(String msg) {
        CZManager.getCallBackListener().onInit(CZListener.CODE_FAILED,msg);
    }
}

/*
 * Adapts a Facebook CallbackManager to ActivityCallbackHolder, passing activity results on so
 * Facebook login and share flows receive their outcomes; onDestroy does nothing.
 */
package com.mivonor.utils;

import android.content.Intent;
import android.util.Log;

import com.mivonor.Listener.ActivityCallbackHolder;
import com.facebook.CallbackManager;

/**
 * CallbackManager回调适配器
 */
public final class FbCallbackAdapter implements ActivityCallbackHolder.ActivityCallback {
    final CallbackManager callbackManager;
    public FbCallbackAdapter(CallbackManager manager) {
        this.callbackManager = manager;
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data, and results with request code 8888, are dropped here rather than
        // forwarded.
        if (data != null && requestCode != 8888) {
            Log.e("来到了这里","数据："+requestCode+"    "+resultCode);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}

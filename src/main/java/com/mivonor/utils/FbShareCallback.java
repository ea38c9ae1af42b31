/*
 * Receives Facebook share outcomes: success is ignored, while cancel and error are only logged,
 * with the exception text appended for errors.
 */
package com.mivonor.utils;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Facebook结果回调
 */
public final class FbShareCallback implements FacebookCallback {
    @Override
    public void onSuccess(Object object) {
    }

    @Override
    public void onCancel() {
        Log.e("1111","取消来到了这列");
    }

    @Override
    public void onError(FacebookException e) {
        Log.e("1111","来到了这里11"+e);
    }
}

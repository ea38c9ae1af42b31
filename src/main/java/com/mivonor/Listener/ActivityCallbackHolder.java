/*
 * Holds one static, process-wide ActivityCallback that CZManager forwards onDestroy and
 * onActivityResult to; null means none.
 */
package com.mivonor.Listener;

import android.content.Intent;

/**
 * 持有 Activity 生命周期相关的回调
 */
public final class ActivityCallbackHolder {
    public interface ActivityCallback {
        void onDestroy();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static ActivityCallback callback;

}

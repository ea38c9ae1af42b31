package com.mivonor.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 居中显示的消息提示
 */
public final class ToastUtil {
    public static void showToast(Context ctx, String content) {
        // A null context or an empty message shows nothing.
        if (ctx != null && !TextUtils.isEmpty(content)) {
            Toast toast = Toast.makeText(ctx, content, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // On newer Android versions a text toast may have no view; the text size is then left as it is.
            View messageTextView = toast.getView() == null ? null : toast.getView()
                    .findViewById(android.R.id.message);
            if (messageTextView != null) {
                ((TextView) messageTextView).setTextSize(18.0f);
            }
            toast.show();
        }
    }

}

/*
 * Builds a non-cancelable loading dialog from a layout and a style found through ResourceHelper
 * and shows it over an Activity. show starts two timer threads: one makes the dialog cancelable
 * after 3 seconds, and the other dismisses it after 57 seconds, so a dialog nobody closes still
 * goes away. show and dismiss both do nothing while the Activity is finishing, and both swallow
 * errors. The context must be an Activity.
 */
package com.mivonor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonor.utils.ResourceHelper;

/**
 * 掉用加载的axml文件来实现dilog的加载显示
 */
public final class LoadingDialog {

    /**<p>当前的活动</p>*/
    private Context context;

    /**<p>加载对话框</p>*/
    Dialog dialog = null;

    private int counter = 0;

    /**
     * <p>the usage of this class is used for showing a loading dialog</p>
     * @param context
     */
    public LoadingDialog(Context context) {
        this.context = context;
        // Null when the layout fails to inflate; show then returns at once and dismiss does
        // nothing.
        this.dialog = createDialog(context);
        this.helper = new ResourceHelper(context);
    }

    /**
     * <p>显示加载的dialog，自动结束</p>
     */
    public final void show() {
        //the dialog is not initialized
        if (dialog == null) {
            return;
        }
        //when the activity is dead
        try {
            // A non-Activity context throws on the cast and is caught, so show returns before the
            // timers start.
            if (context != null && !((Activity) context).isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            return;
        }
        //the thread to make the dialog cancelable after three seconds
        new Thread() {
            public final void run() {
                try {
                    // The dialog becomes cancelable after these 3 seconds even if the sleep is
                    // interrupted, because the finally block still runs.
                    sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (dialog != null) {
                        dialog.setCancelable(true);
                    }
                }
            }
        }.start();

        //thread to dismiss dialog
        new Thread() {
            public final void run() {
                try {
                    // dismiss is called 57 seconds after show whether or not the request already
                    // closed the dialog; dismiss skips a dialog that is not showing.
                    sleep(57000);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    dismiss();
                }
            }
        }.start();
    }

    /**
     *<p>dismiss the dialog when showing and the activity is alive</p>
     */
    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                if (context != null && !((Activity) context).isFinishing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * 资源帮助类
     */
    private ResourceHelper helper;

    /**
     * <p>create the Dialog , pass the context which should not be null</p>
     * @param context
     * @return
     */
    private Dialog createDialog(Context context) {
        // Set here because createDialog runs inside the constructor before the helper field is
        // assigned; the constructor then replaces it.
        helper = new ResourceHelper(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = null;
        try {
            layout = inflater.inflate(helper.getLayoutId("cz_dialog_loading"), null);
        } catch (InflateException e) {
            Log.w("InflateException", e.toString());
            return null;
        }

        String tipText = null;
        if (!TextUtils.isEmpty(tipText)) {
            TextView tipTextView = layout
                    .findViewById(helper.getViewId("tipTextView"));
            tipTextView.setText(tipText);
            tipTextView.setVisibility(View.VISIBLE);
        }

        // Starts non-cancelable and ignores touches outside it; only show's timer thread later
        // makes it cancelable.
        Dialog dialog = new Dialog(context, helper.getStyleId("cz_style_dialog"));
        dialog.setCancelable(false);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }


}

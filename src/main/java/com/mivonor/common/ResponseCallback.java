package com.mivonor.common;

import android.content.Context;

import org.json.JSONObject;

/**
 * http响应成功失败的回调
 */
public abstract class ResponseCallback {


    /**
     * <p>showing the loading dialog as default </p>
     * <p>the error mode is default as 2, displaying the error information back to user; other modes hide it</p>
     * <p>an internal usage</p>
     * @param context ：上下文
     * @param mode : 错误信息展示
     */
    public ResponseCallback(Context context, String mode) {
        this.context = context;
        this.errorMode = mode;
        this.loadingEnabled = true;
        // This constructor always shows the loading dialog whenever the context is non-null.
        if (this.loadingEnabled && context != null) {
            loader = new LoadingDialog(this.context);
            loader.show();
        }
    }

    public ResponseCallback(Context context, boolean showLoading) {
        this.context = context;
        // Mode "2" means the server "error" text is shown as a toast.
        this.errorMode = "2";
        this.loadingEnabled = showLoading;
        if (this.loadingEnabled && context != null) {
            loader = new LoadingDialog(this.context);
            loader.show();
        }
    }

    /**With the loading enabled */
    private boolean loadingEnabled;

    /**The loading dialog shown on the top of the View */
    private LoadingDialog loader;

    /**the context of current page*/
    Context context;

    /**The error Display mode */
    String errorMode = "2";

    /**
     * 执行失败时
     */
    public abstract void onFailure(String errorMessage);

    /**
     *  执行成功时
     * @param response
     */
    public abstract void onSuccess(JSONObject response);

    /**
     *  dismiss the dialog
     */
    public final void closeLoading() {
        // Safe to call when loading was off; the loader stays null then.
        if (loader != null) {
            try {
                loader.dismiss();
            } catch (Exception e) {
                return;
            }
        }
    }

}

/*
 * Shows the WebView once loading reaches 100 percent. It replaces the page's alert, confirm,
 * prompt and before-unload dialogs with a native AlertDialog that settles the page's JsResult.
 */
package com.mivonor.utils.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient 的基类
 */
public class WebChromeClientBase extends WebChromeClient {

    private Context context = null;

    public WebChromeClientBase(Context context){
        this.context = context;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // 加载完成后显示页面
        if (newProgress == 100) {
            // This only ever makes the view visible. Hiding it during loading is left to the code
            // that sets up the view.
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // 拦截 js 的 alert 函数，用自定义对话框显示

        showAlert(message, url, result, context);

        // Returning true means the page waits for this JsResult. Confirm releases it; the cancel
        // button, the back key or a touch outside cancels it.
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message,
                                    final JsResult result) {
        showAlert(message, url, result, context);
        // As with alerts, returning true takes over the dialog, and the page waits until the
        // shared dialog settles the result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,final JsResult result) {
        showAlert(message, url, result, context);
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // The prompt's default value is not shown, and confirming passes no entered text back to
        // the page.
        showAlert(message, url, result, context);
        return true;
    }


    /**
     * The dialog is built from the context given to the constructor, not the WebView's context.
     * The page URL is used as the dialog title.
     */
    private void showAlert(String message, String title, final JsResult result, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        // 返回键或点击外部关闭时也要释放页面的调用
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        builder.create().show();
    }
}

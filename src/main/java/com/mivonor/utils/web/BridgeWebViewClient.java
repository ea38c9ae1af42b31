package com.mivonor.utils.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * WebViewClient，得到从 webView 中得到回调，如网页开始加载、网页加载结束、加载的资源等等
 */
public final class BridgeWebViewClient extends WebViewClient {

    private BridgeWebView bridge = null;

    private Context context = null;

    public BridgeWebViewClient(BridgeWebView webView) {
        bridge = webView;
    }

    public BridgeWebViewClient(Context context, BridgeWebView webView) {
        this.context = context;
        bridge = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Decoding first means the prefix checks below see the decoded form. If decoding
            // fails, the raw URL is checked as it is.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (url.startsWith("yy://return/")) { // 如果是返回数据
            bridge.handlerReturnData(url);
            // Returning true stops the WebView from trying to load the custom scheme.
            return true;
        } else if (url.startsWith("yy://")) { // 例子：yy://
            // 拉取JS的消息队列
            bridge.flushMessageQueue();
            return true;
        }


        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // 在页面内注入JS
        String javascript = WebAssetUtils.readAssetText(view.getContext(), "WebViewJavascriptBridge.js");
        // Runs after every finished page, so each new page gets its own copy of the bridge script.
        view.loadUrl("javascript:" + javascript);
        // The script is injected first so the page can receive these messages.
        if (bridge.getStartupMessage() != null) {
            for (Message message : bridge.getStartupMessage()) {
                bridge.dispatchMessage(message);
            }
            // Clearing the list means the queued startup messages go out on the first finished
            // page only.
            bridge.setStartupMessage(null);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
}

/*
 * Hosts a BridgeWebView in a full-window dialog and lets the loaded page drive the SDK. onCreate
 * picks the layout from screenType, wires the close button, calls initWebView to load the URL and
 * register the JsHandlerApp message handler, then registers a receiver for the closeWeb, ShowPayIv
 * and HidePayIv broadcasts. Page messages are JSON with a handler name and params; they close the
 * dialog, log out, open a nested WebDialog, relay an HTTP request whose reply goes back through
 * the JS callback, or start a payment. The dismiss listener undoes the setup by clearing cookies
 * and cache, detaching the clients and unregistering the receiver.
 */
package com.mivonor.dialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivonor.CZInfo;
import com.mivonor.CZManager;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.RequestParams;
import com.mivonor.common.ResponseCallback;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;
import com.mivonor.utils.googlepay.PaymentUtils;
import com.mivonor.utils.login.LoginUtils;
import com.mivonor.utils.web.BridgeWebView;
import com.mivonor.utils.web.BridgeWebViewClient;
import com.mivonor.utils.web.JsCallback;
import com.mivonor.utils.web.JsMessageHandler;
import com.mivonor.utils.web.WebChromeClientBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebDialog extends BaseDialog implements android.view.View.OnClickListener {
    /**
     * 2 selects cz_dialog_web; any other value selects cz_dialog_web_full.
     */
    private int screenType;
    private BridgeWebView webView;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private String url;
    private String extra;
    private ResourceHelper resources;
    private BroadcastReceiver closeWebReceiver;
    /**
     * Shows the bar with the current percentage while loading and hides it once progress reaches
     * 100.
     */
    WebChromeClientBase chromeClient = new WebChromeClientBase(context) {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }
    };

    /**
     * Uses the windowed layout value 2.
     */
    public WebDialog(Context context, String url) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        this.context = context;
        resources = new ResourceHelper(context);
        this.url = url;
        extra = null;
        screenType = 2;
    }

    /**
     * Lets the caller choose the layout; J04 messages pass the page's screen value here.
     */
    public WebDialog(Context context, String url, int screenType) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        this.context = context;
        this.url = url;
        this.screenType = screenType;
    }

    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Resizing lets the page reflow above the keyboard, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        resources = new ResourceHelper(context);
        setContentView(resources.getLayoutId("cz_dialog_web"));
        if (screenType == 2) {
            setContentView(resources.getLayoutId("cz_dialog_web"));
        } else {
            setContentView(resources.getLayoutId("cz_dialog_web_full"));
        }
        webView = findViewById(resources.getViewId("webView"));
        progressBar = findViewById(resources.getViewId("progressBar"));
        closeButton = findViewById(resources.getViewId("iv_pay_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The attributes applied afterwards set gravity to center and both dimensions to match
        // parent, so the dialog covers the whole window.
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        initWebView();
        // Cookie removal goes through the shared CookieManager, so it clears cookies for every
        // WebView in the app, not only this one; the receiver registered below is released here.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CookieSyncManager.createInstance(context);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.clearCache(true);
                context.unregisterReceiver(closeWebReceiver);
            }
        });
        closeWebReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // closeWeb dismisses, which also runs the dismiss listener's cleanup; ShowPayIv
                // and HidePayIv show or hide the close button.
                if (intent.getAction().equals("closeWeb")) {
                    dismiss();
                }
                if(intent.getAction().equals("ShowPayIv")){
                    closeButton.setVisibility(View.VISIBLE);
                }
                if(intent.getAction().equals("HidePayIv")){
                    closeButton.setVisibility(View.GONE);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("closeWeb");
        filter.addAction("ShowPayIv");
        filter.addAction("HidePayIv");
        // Registered on the dialog's context, the same one unregisterReceiver uses on dismiss.
        context.registerReceiver(closeWebReceiver, filter);
    }

    public final void onClick(View view) {
        int viewId = view.getId();
        if (viewId == resources.getViewId("btn_back")) {
            dismiss();
        }
    }

    public final void onBackPressed() {
        super.onBackPressed();
    }

    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        try {
            Log.w("url",url);
            loadWebUrl(webView, url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dismiss();
        }
        webView.setWebViewClient(new BridgeWebViewClient(context, webView));
        webView.setWebChromeClient(chromeClient);
        // Messages look like {"handler": name, "params": {...}}; a missing or non-object params
        // becomes an empty object so handlers that need no params still run.
        webView.messageHandlers.put("JsHandlerApp", new JsMessageHandler() {
            @Override
            public void handle(String messageText, final JsCallback callback) {
                Log.e("urlHandler",messageText);
                // Empty or null text is ignored with no reply to the page.
                if (!TextUtils.isEmpty(messageText)) {
                    try {
                        JSONObject message = new JSONObject(messageText);
                        String handlerName = message.getString("handler");
                        JSONObject handlerParams = null;
                        try {
                            handlerParams = message.getJSONObject("params");
                        } catch (Exception e) {
                            handlerParams = new JSONObject();
                        }
                        switch (handlerName) {
                            case "J01": {
                                dismiss();
                                break;
                            }
                            case "J02": {
                                dismiss();
                                CZManager.logout(context);
                                break;
                            }
                            // Calls logout but leaves the page open, unlike J02.
                            case "J03":
                                CZManager.logout(context);
                                break;
                            // Opens another WebDialog for params.action, with params.data appended
                            // as a query string when non-empty; action "shop" with data {"id":"7"}
                            // becomes "shop?id=7". A missing screen value makes getInt throw, so
                            // the outer catch drops the message and nothing opens.
                            case "J04": {
                                String actionPath = handlerParams.getString("action");
                                try {
                                    JSONObject actionData = handlerParams.getJSONObject("data");
                                    if (actionData.length()>0){
                                        actionPath = appendParams(actionPath,actionData);
                                    }
                                }catch (Exception e){
                                }
                                WebDialog dialog = new WebDialog(context, actionPath,handlerParams.getInt("screen"));
                                dialog.show();
                                break;
                            }
                            case "J05": {
                                String actionPath = handlerParams.getString("action");
                                // The dialog value, default "2", is handed to ResponseCallback;
                                // data fields become body parameters, and either the response JSON
                                // text or the error message goes back through the JS callback.
                                String errorMode = handlerParams.has("dialog") ? handlerParams.getString("dialog") : "2";
                                RequestParams params = new RequestParams();
                                try {
                                    JSONObject actionData = handlerParams.getJSONObject("data");
                                    if (actionData.length()>0){
                                        params = addBodyParams(params, actionData);
                                    }
                                }catch (Exception e){
                                }
                                HttpRequestHelper.sendRequest(actionPath, false, params, new ResponseCallback(context, errorMode) {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        callback.respond(response.toString());
                                    }

                                    @Override
                                    public void onFailure(String errorMsg) {
                                        callback.respond(errorMsg);
                                    }
                                });
                                break;
                            }
                            // J51 and J52 share the payment path and differ only in the pay type
                            // passed on.
                            case "J51": {
                                submitPayment(WebDialog.this, handlerParams, "11");
                                break;
                            }
                            case "J52": {
                                submitPayment(WebDialog.this, handlerParams, "12");
                                break;
                            }
                            // Unknown handler names are ignored without a reply.
                            default:
                                break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Turns on JavaScript, DOM storage and zoom without on-screen controls, blocks mixed content
     * from API 21 and cross-origin access from file URLs from API 16, then loads with an
     * SdkVersion header. An empty or null URL loads nothing.
     */
    private static void loadWebUrl(WebView webView, String url) throws UnsupportedEncodingException {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SdkVersion", "1.0.0");
        if (!TextUtils.isEmpty(url)) {
            // Any URL not starting with "http" counts as relative, so both http and https
            // addresses are used as given, while "api/home/protocol?..." is prefixed with the base
            // URL.
            boolean relative = !url.startsWith("http");
            // Relative paths are resolved against the SDK's base URL
            String target = relative ? SdkConfig.getBaseUrl() + url : url;
            // The login info goes out as Authorization only for relative paths or absolute URLs on
            // the base URL's host; other hosts get just SdkVersion.
            if (relative || isSdkHost(target)) {
                headers.put("Authorization", LoginUtils.getLoginInfo(webView.getContext()));
            }
            webView.loadUrl(target, headers);
        }
    }

    /**
     * Compares hosts ignoring case; if the base URL has no host this returns false, and a target
     * without a host never equals a non-null base host.
     */
    private static boolean isSdkHost(String target) {
        String baseHost = Uri.parse(SdkConfig.getBaseUrl()).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(target).getHost());
    }

    /**
     * Adds '?' when absent, then appends each key with its URL-encoded value, joined by '&' after
     * the first; "shop" with {"id":"7","q":"a b"} gives "shop?id=7&q=a+b". Keys are appended as
     * they are, and an exception stops the loop, returning what was built so far.
     */
    private static String appendParams(String actionPath, JSONObject actionData){
        if (!actionPath.contains("?"))
        {
            actionPath+="?";
        }
        try{
            Iterator<String> keys = actionData.keys();
            int count = 0;
            while(keys.hasNext()){
                String key = keys.next();
                String value = actionData.getString(key);
                if (count == 0)
                {
                    actionPath+=key+"="+URLEncoder.encode(value, "UTF-8");
                }else
                {
                    actionPath+="&"+key+"="+URLEncoder.encode(value, "UTF-8");
                }
                count++;
            }
        } catch (Exception e){

        }
        return actionPath;
    }

    /**
     * A null params gets a fresh RequestParams; values are read with getString, so numbers arrive
     * as text, and an error stops the loop but keeps parameters already added.
     */
    private static RequestParams addBodyParams(RequestParams params, JSONObject actionData) {
        if(params == null){
            params = new RequestParams();
        }
        Iterator<String> keys = actionData.keys();
        try{
        while(keys.hasNext()){
            String key = keys.next();
            String value = actionData.getString(key);
            params.addBodyParameter(key, value);
        }} catch (Exception e){

        }
        return params;
    }

    /**
     * Copies eight string fields from the page params into CZInfo, starts the payment with the
     * given pay type, then closes this dialog. If any field is missing, getString throws, the
     * error is printed, and neither the payment nor the dismiss happens.
     */
    static void submitPayment(WebDialog dialog, JSONObject handlerParams, String payType) {
        try {
            CZInfo payInfo = new CZInfo();
            payInfo.put("money",handlerParams.getString("money"));
            payInfo.put("product_id", handlerParams.getString("product_id"));
            payInfo.put("cporder", handlerParams.getString("cporder"));
            payInfo.put("server_id", handlerParams.getString("server_id"));
            payInfo.put("server_name", handlerParams.getString("server_name"));
            payInfo.put("role", handlerParams.getString("role"));
            payInfo.put("role_level", handlerParams.getString("role_level"));
            payInfo.put("fee_type",handlerParams.getString("fee_type"));
            PaymentUtils.initPay(true, dialog.context, payType, payInfo);
            dialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

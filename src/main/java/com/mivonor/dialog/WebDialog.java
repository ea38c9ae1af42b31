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
import com.mivonor.utils.googlepay.HttpClientFactory;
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
    private int screenType;
    private BridgeWebView webView;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private String url;
    private String extra;
    private ResourceHelper resources;
    private BroadcastReceiver closeWebReceiver;
    WebChromeClientBase chromeClient = new WebChromeClientBase(context) {
        @Override
        public void onProgressChanged(WebView view, int i) {
            super.onProgressChanged(view, i);
            if (i == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(i);
            }
        }
    };

    public WebDialog(Context context, String str) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        this.context = context;
        resources = new ResourceHelper(context);
        url = str;
        extra = null;
        screenType = 2;
    }

    public WebDialog(Context context, String str, int screenType) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        this.context = context;
        this.url = str;
        this.screenType = screenType;
    }

    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        resources = new ResourceHelper(context);
        setContentView(resources.getLayoutId("cz_dialog_web"));
        if (screenType == 2) {
            setContentView(resources.getLayoutId("cz_dialog_web"));
        } else {
            setContentView(resources.getLayoutId("cz_dialog_web_full"));
        }
        webView = (BridgeWebView) findViewById(resources.getViewId("webView"));
        progressBar = (ProgressBar) findViewById(resources.getViewId("progressBar"));
        closeButton = (ImageView) findViewById(resources.getViewId("iv_pay_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View iv_pay_close) {
                dismiss();
            }
        });
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        weiboView();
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
        IntentFilter closeWeb = new IntentFilter();
        closeWeb.addAction("closeWeb");
        closeWeb.addAction("ShowPayIv");
        closeWeb.addAction("HidePayIv");
        context.registerReceiver(closeWebReceiver, closeWeb);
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
    private void weiboView() {
        try {
            Log.w("url",url);
            loadWebUrl(webView, url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dismiss();
        }
        webView.setWebViewClient(new BridgeWebViewClient(context, webView));
        webView.setWebChromeClient(chromeClient);
        webView.messageHandlers.put("JsHandlerApp", new JsMessageHandler() {
            @Override
            public void handle(String signResult, final JsCallback callback) {
                Log.e("urlHandler",signResult);
                if (!TextUtils.isEmpty(signResult)) {
                    try {
                        JSONObject JsonObject = new JSONObject(signResult);
                        String SignMethod = JsonObject.getString("handler");
                        JSONObject JsonObjectsign = null;
                        try {
                            JsonObjectsign = JsonObject.getJSONObject("params");
                        } catch (Exception e) {
                            JsonObjectsign = new JSONObject();
                        }
                        switch (SignMethod) {
                            case "J01": {
                                dismiss();
                                break;
                            }
                            case "J02": {
                                dismiss();
                                CZManager.logout(context);
                                break;
                            }
                            case "J03":
                                CZManager.logout(context);
                                break;
                            case "J04": {
                                String actionPath = JsonObjectsign.getString("action");
                                try {
                                    JSONObject JsonObjectdata = JsonObjectsign.getJSONObject("data");
                                    if (JsonObjectdata.length()>0){
                                        actionPath = appendParams(actionPath,JsonObjectdata);
                                    }
                                }catch (Exception e){
                                }
                                WebDialog dialog = new WebDialog(context, actionPath,JsonObjectsign.getInt("screen"));
                                dialog.show();
                                break;
                            }
                            case "J05": {
                                String actionPath = JsonObjectsign.getString("action");
                                String resultCode = JsonObjectsign.has("dialog") ? JsonObjectsign.getString("dialog") : "2";
                                RequestParams params = new RequestParams();
                                try {
                                    JSONObject JsonObjectdata = JsonObjectsign.getJSONObject("data");
                                    if (JsonObjectdata.length()>0){
                                        params = addBodyParams(params, JsonObjectdata);
                                    }
                                }catch (Exception e){
                                }
                                HttpRequestHelper.sendRequest(actionPath, false, params, new ResponseCallback(context, resultCode) {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        callback.respond(response.toString());
                                    }

                                    @Override
                                    public void onFailure(String errorMsg) {
                                        callback.respond(errorMsg.toString());
                                    }
                                });
                                break;
                            }
                            case "J51": {
                                submitPayment(WebDialog.this, JsonObjectsign, "11");
                                break;
                            }
                            case "J52": {
                                submitPayment(WebDialog.this, JsonObjectsign, "12");
                                break;
                            }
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
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("SdkVersion", "1.0.0");
        if (!TextUtils.isEmpty(url)) {
            boolean relative = !url.startsWith("http");
            // Relative paths are resolved against the SDK's base URL
            String target = relative ? SdkConfig.getBaseUrl() + url : url;
            if (relative || isSdkHost(target)) {
                headers.put("Authorization", LoginUtils.getLoginInfo(webView.getContext()));
            }
            webView.loadUrl(target, headers);
        }
    }

    private static boolean isSdkHost(String target) {
        String baseHost = Uri.parse(SdkConfig.getBaseUrl()).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(target).getHost());
    }

    private static String appendParams(String actionPath, JSONObject JsonObjectdata){
        if (!actionPath.contains("?"))
        {
            actionPath+="?";
        }
        try{
            Iterator<String> keys = JsonObjectdata.keys();
            int count = 0;
            while(keys.hasNext()){
                String tempKey = keys.next();
                String value = JsonObjectdata.getString(tempKey);
                if (count == 0)
                {
                    actionPath+=tempKey+"="+URLEncoder.encode(value, "UTF-8");
                }else
                {
                    actionPath+="&"+tempKey+"="+URLEncoder.encode(value, "UTF-8");
                }
                count++;
            }
        } catch (Exception e){

        }
        return actionPath;
    }

    private static RequestParams addBodyParams(RequestParams params, JSONObject JsonObjectdata) {
        if(params == null){
            params = new RequestParams();
        }
        Iterator<String> keys = JsonObjectdata.keys();
        try{
        while(keys.hasNext()){
            String tempKey = keys.next();
            String value = JsonObjectdata.getString(tempKey);
            params.addBodyParameter(tempKey, value);
        }} catch (Exception e){

        }
        return params;
    }

    static void submitPayment(WebDialog weiboDialog, JSONObject JsonObjectsign, String payType) {
        try {
            CZInfo cz_pay_info = new CZInfo();
            cz_pay_info.put("money",JsonObjectsign.getString("money"));
            cz_pay_info.put("product_id", JsonObjectsign.getString("product_id"));
            cz_pay_info.put("cporder", JsonObjectsign.getString("cporder"));
            cz_pay_info.put("server_id", JsonObjectsign.getString("server_id"));
            cz_pay_info.put("server_name", JsonObjectsign.getString("server_name"));
            cz_pay_info.put("role", JsonObjectsign.getString("role"));
            cz_pay_info.put("role_level", JsonObjectsign.getString("role_level"));
            cz_pay_info.put("fee_type",JsonObjectsign.getString("fee_type"));
            HttpClientFactory.initPay(true, weiboDialog.context, payType, cz_pay_info);
            weiboDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

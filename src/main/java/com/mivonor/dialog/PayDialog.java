/*
 * Opens the web payment page for a CZInfo as soon as the dialog is constructed. The info's
 * parameters plus app id, uid, trade type and SDK type become a query string on the server's
 * showWeb path. A sign value is appended, and a WebDialog shows the result. This dialog's own
 * layout, with a submit button, appears only if it is shown as well.
 */
package com.mivonor.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.mivonor.CZInfo;
import com.mivonor.common.RequestParams;
import com.mivonor.utils.AppPreferences;
import com.mivonor.utils.ResourceHelper;
import com.mivonor.utils.SdkConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class PayDialog extends BaseDialog implements View.OnClickListener {
    String payUrl = "";
    private ResourceHelper resHelper;
    private HashMap<String, String> params = new HashMap<>();
    CZInfo info;

    public PayDialog(Context context, CZInfo info) {
        super(context, new ResourceHelper(context).getStyleId("cz_style_dialog"));
        resHelper = new ResourceHelper(context);
        this.info = info;
        // With an empty uid, no URL is built and no page opens; the constructor returns after
        // logging.
        if(AppPreferences.getUid(context).equals("")) {
            Log.e("DialogPay", "uid为空");
            return;
        }
        TreeMap<String, String> treeMap = this.info.getStringParameter();
        treeMap.put("app_id", SdkConfig.getAppId());
        treeMap.put("uid", AppPreferences.getUid(context));
        treeMap.put("trade_type", "web");
        treeMap.put("sdk_type", "android");
        // The sign is computed from the info's parameter map and appended last, after the encoded
        // query.
        String sign = RequestParams.getSign(this.info.getStringParameter());
        String req = buildUrl(treeMap, SdkConfig.getServerUrl() + "api/showWeb");
        req += "&sign=" + sign;
        new WebDialog(context, req, 1).show();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resHelper.getLayoutId("cz_dialog_pay"));
        findViewById(resHelper.getViewId("btn_submit")).setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        if(view.getId() == resHelper.getViewId("btn_submit")) {

        }

    }

    /**
     * Appends each entry as an encoded query parameter in the TreeMap's sorted key order; e.g. a
     * host ending in api/showWeb with {a=1, b=x y} gives api/showWeb?a=1&b=x%20y.
     */
    private static String buildUrl(TreeMap<String, String> params, String host) {
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        Uri uri = Uri.parse(host);
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            uri = Uri.parse(uri.toString())
                    .buildUpon()
                    .appendQueryParameter(pairs.getKey(), pairs.getValue())
                    .build();
        }
        return uri.toString();
    }
}

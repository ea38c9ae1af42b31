/*
 * Parses Play's purchase JSON for the product id and purchase token; itemType and signature are
 * accepted but not kept.
 */
package com.mivonor.utils.googleutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔应用内购买（Google Play返回的购买数据与签名）
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // Reads "token" first and falls back to "purchaseToken". If both are missing the token is
        // an empty string, as is a missing productId.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}

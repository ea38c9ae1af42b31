/*
 * Maps product ids to owned purchases. A second purchase with the same id replaces the first, and
 * getPurchase returns null for an unknown id.
 */
package com.mivonor.utils.googleutil;

import java.util.HashMap;
import java.util.Map;

/**
 * 已拥有（未消耗）的购买，按商品ID
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

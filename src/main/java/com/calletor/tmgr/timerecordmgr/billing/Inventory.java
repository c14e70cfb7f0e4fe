package com.calletor.tmgr.timerecordmgr.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the products' details and the purchases owned, each by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addSkuDetails(String sku, SkuDetails details) {
        skuDetails.put(sku, details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Null when the store doesn't sell the product. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /** Null when the product isn't owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

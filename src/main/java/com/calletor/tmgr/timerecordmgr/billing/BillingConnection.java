package com.calletor.tmgr.timerecordmgr.billing;

import android.content.Intent;

import java.util.List;

import standin.billing.PlayStore;

/**
 * The connection to the store's billing service. It is open from connect() until release().
 */
public class BillingConnection {
    private PlayStore store;
    private final String packageName;

    public BillingConnection(String packageName) {
        this.packageName = packageName;
    }

    /** Opens the connection and returns the store's response code. */
    public int connect() {
        store = new PlayStore();
        return store.connect();
    }

    public boolean isConnected() {
        return store != null;
    }

    /** The products' details; products the store doesn't sell are left out. */
    public Inventory query(String itemType, List<String> skus) {
        Inventory inventory = new Inventory();
        for (String sku : store.getOwnedSkus(itemType)) {
            inventory.addPurchase(new Purchase(sku, ""));
        }
        if (skus != null) {
            for (String sku : skus) {
                String price = store.getPrice(sku);
                if (price != null) {
                    inventory.addSkuDetails(sku, new SkuDetails(price));
                }
            }
        }
        return inventory;
    }

    /** The store's purchase screen for sku, or null when it doesn't sell it. */
    public Intent getBuyIntent(String sku, String itemType, String developerPayload) {
        return store.getBuyIntent(packageName, sku, itemType, developerPayload);
    }

    public void release() {
        store = null;
    }
}

package com.calletor.tmgr.timerecordmgr.billing;

/**
 * A product the store sells, with its formatted price.
 */
public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}

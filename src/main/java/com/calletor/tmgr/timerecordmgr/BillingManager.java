package com.calletor.tmgr.timerecordmgr;

import com.calletor.tmgr.timerecordmgr.billing.BillingConnection;
import com.calletor.tmgr.timerecordmgr.billing.Purchase;

import java.util.Collections;

/**
 * The main screen's purchase state. Only a purchase the store reports makes the licence valid;
 * the banner shows while it is not.
 */
class BillingManager {
    /** The professional upgrade is owned, as the store reports. */
    static final int STATE_OWNED = 4;
    static final int STATE_NOT_OWNED = 1;
    static final int STATE_UNAVAILABLE = 2;
    static final String SKU_PROFESSIONAL = "inapp_professional";

    MainActivity activity;
    BillingConnection billingClient;
    int state = 0;
    boolean licenseValid = false;
    boolean pendingPurchase = false;

    void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /** Connects to the store and queries what is owned. */
    void checkBillingService() {
        if (billingClient == null) {
            billingClient = new BillingConnection(activity.getPackageName());
        }
        if (billingClient.connect() != 0) {
            state = STATE_UNAVAILABLE;
            activity.adController.reloadBanner();
            return;
        }
        queryPurchases();
    }

    void queryPurchases() {
        if (billingClient == null || !billingClient.isConnected()) {
            return;
        }
        Purchase purchase = billingClient.query("inapp", Collections.singletonList(SKU_PROFESSIONAL))
                .getPurchase(SKU_PROFESSIONAL);
        pendingPurchase = purchase != null;
        licenseValid = purchase != null;
        state = purchase != null ? STATE_OWNED : STATE_NOT_OWNED;
        if (licenseValid) {
            activity.adController.hideBanner();
        } else {
            activity.adController.reloadBanner();
        }
    }
}

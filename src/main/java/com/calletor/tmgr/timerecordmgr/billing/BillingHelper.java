/*
 * Runs in-app billing over a BillingConnection: startSetup opens the connection,
 * queryInventoryAsync reads owned products and prices, and launchPurchaseFlow opens the store's
 * purchase screen, whose answer the activity passes back through handleActivityResult. startSetup
 * must come first, because the other calls use the connection it creates. Only one purchase can be
 * pending at a time; it is held as a request code and a listener, which are cleared when its
 * result arrives or by dispose.
 */
package com.calletor.tmgr.timerecordmgr.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * In-app billing for one screen: setup, inventory query and the purchase flow. Every listener is
 * called on the main thread, and the setup and query listeners are posted, never called inside the
 * call that starts them.
 */
public class BillingHelper {
    /**
     * Response codes this class reports; BillingResult treats only 0 as success.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ERROR = 6;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Listener calls are posted to the main looper, whatever thread started the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingConnection connection;
    private boolean debugLogging;
    /**
     * -1 means no purchase is pending; handleActivityResult accepts only the code stored here.
     */
    private int purchaseRequestCode = -1;
    private OnPurchaseFinishedListener purchaseListener;

    /** The key would check purchase signatures; the screen accepts every purchase, so none is checked. */
    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept rather than the screen, so the helper holds no reference
        // to the activity.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("BillingHelper", message);
        }
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new BillingConnection(context.getPackageName());
        // The connection is made on the calling thread; only the listener call is posted, carrying
        // the store's response code.
        final int response = connection.connect();
        log("setup: response " + response);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(response, "Setup"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // With querySkuDetails false, no product list is passed, so the inventory holds the owned
        // purchases but no prices; the result is always reported as OK.
        final Inventory inventory = connection.query("inapp", querySkuDetails ? moreSkus : null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory"), inventory);
            }
        });
    }

    /**
     * Opens the store's purchase screen for requestCode; its answer reaches listener through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        Intent buyIntent = connection.getBuyIntent(sku, itemType, extraData);
        // A product the store doesn't sell fails with RESPONSE_ERROR, posted like the other
        // listener calls, and nothing is left pending.
        if (buyIntent == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Item unavailable"), null);
                }
            });
            return;
        }
        // These are stored before the purchase screen starts, so its result can be matched to this
        // listener.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Returns false for a request code that isn't the pending purchase's. The store's screen
     * answers with RESPONSE_CODE and, for a purchase, INAPP_PURCHASE_DATA (JSON with productId and
     * developerPayload).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The pending state is cleared before the listener runs, so a second result with the same
        // code returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        purchaseRequestCode = -1;

        // Missing data counts as a user cancel; data without RESPONSE_CODE counts as an error.
        int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESPONSE_ERROR);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        log("purchase: result " + resultCode + ", response " + response);
        // Any failure reports no purchase. A non-OK result code with response 0 becomes
        // RESPONSE_ERROR so that it never reads as success; for example, RESULT_CANCELED with
        // response 0 reports 6.
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK || purchaseData == null) {
            listener.onPurchaseFinished(new BillingResult(response == RESPONSE_OK ? RESPONSE_ERROR : response, "Purchase"), null);
            return true;
        }
        try {
            JSONObject json = new JSONObject(purchaseData);
            // A missing productId throws and reaches the catch; a missing developerPayload becomes
            // an empty string.
            Purchase purchase = new Purchase(json.getString("productId"), json.optString("developerPayload"));
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchase"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR, "Bad purchase data"), null);
        }
        return true;
    }

    public void dispose() {
        // Drops posted listener calls that have not yet run, so none arrives after dispose.
        handler.removeCallbacksAndMessages(null);
        if (connection != null) {
            connection.release();
            connection = null;
        }
        purchaseListener = null;
    }
}

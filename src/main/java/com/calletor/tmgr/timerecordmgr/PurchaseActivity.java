/*
 * Runs a single-product purchase screen for "inapp_professional". On creation it shows an animated
 * loading message and starts billing setup, and a successful setup queries the inventory, which
 * supplies the price and whether the product is already owned. updateState turns event codes into
 * one of four display states and redraws the message view and purchase button to match. A purchase
 * starts when a touch on the button is released and ends in purchaseListener. Every billing
 * callback first checks billingHelper for null, because onDestroy disposes of it and clears it.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.tmgr.timerecordmgr.billing.BillingHelper;
import com.calletor.tmgr.timerecordmgr.billing.BillingResult;
import com.calletor.tmgr.timerecordmgr.billing.Inventory;
import com.calletor.tmgr.timerecordmgr.billing.Purchase;
import com.calletor.tmgr.timerecordmgr.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity {
    BillingHelper billingHelper;
    Button purchaseButton;
    TextView messageView;
    /**
     * Number of dots, 0 to 4, shown after the loading message; loadingRunnable advances it.
     */
    int loadingStep;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper,
     * and loadingRunnable may touch views.
     */
    Handler handler = new Handler();
    // 0 - onCreate
    // 1 - purchased
    // 2 - error
    // 3 - purchase(loaded)
    int state = 0;
    /**
     * Becomes true when the inventory shows an owned and verified purchase, or when a purchase of
     * the product finishes.
     */
    boolean purchased = false;
    /**
     * Default text for the button, replaced by the store price from the inventory; updateState
     * reads it when entering state 3.
     */
    String price = "USD 1.99";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy the result is dropped without reaching super.
        if (billingHelper == null)
            return;

        // Results the helper does not claim go to the default Activity handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        bindViews();

        // Shows the loading message and hides the button before billing starts.
        updateState(0);

        // Create the billing helper with the app's public key.
        billingHelper = new BillingHelper(this, "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");

        // Debug logging off.
        billingHelper.enableDebugLogging(false);

        // Start setup; the listener is called once setup completes.
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    // Code 4 becomes error state 2 and shows a setup-error toast.
                    updateState(4);
                    return;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null)
                    return;

                // Set up. Now, let's get an inventory of stuff we own.
                List<String> skuList = new ArrayList<String>();
                skuList.add("inapp_professional");
                // The inventory reply arrives in inventoryListener.
                billingHelper.queryInventoryAsync(true, skuList, inventoryListener);
            }
        });
        
        // The first tick comes after 300 ms; each run posts itself again, so the animation
        // continues until inventoryListener or onDestroy removes it.
        handler.postDelayed(loadingRunnable, 300);
    }
    
    @Override
    protected void onDestroy() {
        // Stops the animation first so no tick writes to the views of a destroyed activity.
        handler.removeCallbacks(loadingRunnable);
        if(billingHelper != null) {
            billingHelper.dispose();
            // Clearing the field makes any billing callback still pending return at its null
            // check.
            billingHelper = null;
        }
        super.onDestroy();
    }
    
    public void onInappProfessionalButtonClicked(View view) {
        // Stays disabled until purchaseListener re-enables it, so a second flow cannot start while
        // one is running.
        purchaseButton.setEnabled(false);

        // Request code 10001 comes back through onActivityResult, where the helper is asked to
        // handle it.
        billingHelper.launchPurchaseFlow(this, "inapp_professional",
                "inapp", 10001, purchaseListener,
                "");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Listener that's called when we finish querying the items we own
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Stopped whatever the outcome, so a later tick cannot overwrite the message that
            // updateState is about to set.
            handler.removeCallbacks(loadingRunnable);
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                updateState(5);
                return;
            }
            // Without product details the screen shows error code 6; with them the store price
            // replaces the default, and ownership picks state 1 or 3.
            SkuDetails sd = inventory.getSkuDetails("inapp_professional");
            if(sd != null) {
                price = sd.getPrice();
                Purchase purchase = inventory.getPurchase("inapp_professional");
                // verifyPurchase runs only when a purchase record exists.
                purchased = purchase != null && verifyPurchase(purchase);
                if (purchased) {
                    updateState(1);
                } else {
                    updateState(3);
                }
            } else {
                updateState(6);               
            }
       }
    };

    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyPurchase(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        return true;
    }


    // Callback for when a purchase is finished
    BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(
        		BillingResult result, Purchase purchase) {

            // Re-enabled on every outcome; state 1 then hides the button anyway.
            purchaseButton.setEnabled(true);
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failure maps to code 8: a toast appears and state 3 keeps the button visible
                // so the user can retry.
                updateState(8);
                return;
            } else if (!verifyPurchase(purchase)) {
                updateState(9);
                return;
            } else if (purchase.getSku().equals("inapp_professional")) {
                purchased = true;
                updateState(1);                
            } else {
                // A finished purchase for any other product is also reported as code 8.
                updateState(8);
            }
    	   
        }
    };
    
    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycles 0 to 4: from 4 it goes to 5 and resets to 0, so the dots grow from none to
            // four and start again.
            loadingStep ++;
            if (loadingStep > 4)
                loadingStep = 0;
            String suffix;
            switch(loadingStep) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = " .";
                    break;
                case 2:
                    suffix = " . .";
                    break;
                case 3:
                    suffix = " . . .";
                    break;
                case 4:
                    suffix = " . . . .";
                    break;
                default:
                    loadingStep = 0;
                    suffix = "";
                    break;
            }
            // The text is rebuilt from the resource on each tick, so the dots never pile up.
            messageView.setText(getString(R.string.PURCHASE_UI_STATE_LOADING_DATA) + suffix);
            // Schedules the next tick 300 ms later.
            handler.postDelayed(loadingRunnable, 300);
        }
    };
    
    
    /**
     * Codes 0 to 3 are states set directly. Codes 4 to 9 are events that show a toast and map to
     * state 2 (setup, query, or product-detail errors), which leaves no way to buy, or to state 3
     * (subscription, purchase or authenticity errors), which keeps the button available. Any other
     * code leaves the state unchanged but still redraws.
     */
    public void updateState(int newState) {
        switch(newState) {
            case 0: // onCreate
                state = newState;
                break;
            case 1: // purchased
                state = newState;
                break;
            case 2: // error                
                state = newState;
                break;
            case 3: // purchase(loaded)
                state = newState;
                break;
            case 4: // setup error
                state = 2;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_SETUP_IN_APP_BILLING), Toast.LENGTH_LONG).show();
                break;
            case 5: // query error
                state = 2;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_QUERY_INVENTORY), Toast.LENGTH_LONG).show();
                break;
            case 6: // get sku
                state = 2;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_GET_SKU_DETAIL), Toast.LENGTH_LONG).show();               
                break;
            case 7: // subscribe error
                state = 3;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_SUBS_NOT_SUPPORTED), Toast.LENGTH_LONG).show();
                break;
            case 8: // purchase error
                state = 3;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING), Toast.LENGTH_LONG).show();
                break;
            case 9: // purchase authenticity error
                state = 3;
                Toast.makeText(this, getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING_AUTH), Toast.LENGTH_LONG).show();
                break;
        }
        
        // Redraws from state rather than newState, so for example updateState(5) shows the error
        // message of state 2.
        switch (state) {
            case 0: // loading
                messageView.setTextColor(Color.parseColor("#ff4500"));
                messageView.setText(getString(R.string.PURCHASE_UI_STATE_LOADING_DATA));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 1: // purchased
                messageView.setTextColor(Color.parseColor("#3cb371"));
                messageView.setText(getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 2: // error
                messageView.setTextColor(Color.parseColor("#ff0000"));
                messageView.setText(getString(R.string.PURCHASE_UI_STATE_ERROR_LOADING_DATA));
                messageView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.INVISIBLE);
                break;
            case 3: // purchase
                // The button shows the price, for example "USD 1.99" until the inventory supplies
                // the store price.
                purchaseButton.setText(price);
                messageView.setVisibility(View.INVISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                break;
        }
    }


    private void bindViews() {
        purchaseButton = (Button)findViewById(R.id.btn_purchase);
        messageView = (TextView)findViewById(R.id.tv_purchase_message);
        // The purchase starts from this touch handling, not from a click listener.
        purchaseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPurchaseTouch(v, event);
            }
        });
    }
    
    /**
     * Swaps the button background on press, then restores it and starts the purchase on release.
     * Returning false leaves the event unconsumed, so the button's own touch handling still runs.
     */
    public boolean onPurchaseTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                purchaseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_purchase_press));
                break;
            case MotionEvent.ACTION_UP:
                purchaseButton.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.btn_purchase_normal));
                onInappProfessionalButtonClicked(view);
                break;

            default:
                break;
        }
        return false;
    }
}

/*
 * Checks PurchaseActivity through its loading state, a purchase that fails and an upgrade that is
 * already owned. The activity queries the store when it is created: it shows a loading message
 * with the buy button invisible until idling the main looper delivers the price. Ownership is
 * static state, so tearDown clears it after every test.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.billing.PlayStore;
import standin.billing.StoreOwnership;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @After
    public void tearDown() {
        StoreOwnership.setOwned("inapp_professional", false);
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_purchase_message)).getText().toString();
    }

    @Test
    public void showsLoadingThenPriceButton() {
        // Only create is run, so the loading state can be seen before idle delivers the price.
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).create().get();
        assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_LOADING_DATA), message(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_purchase).getVisibility());
        idle();
        Button buy = screen.findViewById(R.id.btn_purchase);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("USD 1.99", buy.getText().toString());
    }

    @Test
    public void purchaseEndsInStoreFailure() {
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();
        Button buy = screen.findViewById(R.id.btn_purchase);
        long now = SystemClock.uptimeMillis();
        // The button is pressed with a touch down and up pair, and it is disabled at once while
        // the store flow runs.
        buy.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        buy.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(buy.isEnabled());
        ShadowActivity.IntentForResult flow = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10001, flow.requestCode);
        assertEquals(PlayStore.ACTION_PURCHASE, flow.intent.getAction());

        // the store's purchase screen never sells: it closes without a purchase
        shadowOf(screen).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        // A canceled result with no purchase data is reported as a purchase error in a toast, and
        // the button is enabled and visible again so the user can retry.
        assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_ERROR_PURCHASING), ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isEnabled());
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void ownedUpgradeShowsFinished() {
        StoreOwnership.setOwned("inapp_professional", true);
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        idle();
        // When the upgrade is owned, the finished message takes the place of the price and the buy
        // button stays invisible.
        assertEquals(screen.getString(R.string.PURCHASE_UI_STATE_FINISHED_PURCHASE), message(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_purchase).getVisibility());
    }
}

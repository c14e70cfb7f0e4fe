// Stand-in for Google Play billing (the store, not rebuilt here): only the members BillingConnection
// calls. It answers unpaid: setup succeeds, the price of "inapp_professional" is known, nothing is
// owned, and its purchase screen never sells, so a purchase ends in a failure result.
package standin.billing;

import android.content.Intent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayStore {
    /** Response codes of the store's billing API. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** The store's purchase screen, started for a result that carries RESPONSE_CODE. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /** Products owned on this device: none. Only tests (in this package) add to it. */
    static final Set<String> owned = new HashSet<>();

    public int connect() {
        return RESULT_OK;
    }

    /** The price shown for a product, or null for one the store doesn't sell. */
    public String getPrice(String sku) {
        return "inapp_professional".equals(sku) ? "USD 1.99" : null;
    }

    public List<String> getOwnedSkus(String itemType) {
        return new ArrayList<>(owned);
    }

    /** The intent that opens the store's purchase screen for sku, or null for an unknown product. */
    public Intent getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        if (getPrice(sku) == null) {
            return null;
        }
        return new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("itemType", itemType).putExtra("developerPayload", developerPayload);
    }
}

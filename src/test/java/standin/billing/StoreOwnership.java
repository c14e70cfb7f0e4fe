package standin.billing;

/** Test-only access to the store stand-in: marks products as owned, as a paid store would report. */
public final class StoreOwnership {
    private StoreOwnership() {
    }

    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            PlayStore.owned.add(sku);
        } else {
            PlayStore.owned.remove(sku);
        }
    }
}

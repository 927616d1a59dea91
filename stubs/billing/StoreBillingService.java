// Stand-in for the app store's billing service, which can't be reached here. It answers unpaid:
// nothing is owned and every purchase fails. Only a test's own call to setOwned marks a product
// as bought.
package billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StoreBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> owned = new HashSet<>();

    private StoreBillingService() {
    }

    public static synchronized void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    public static synchronized List<String> getOwnedSkus() {
        return new ArrayList<>(owned);
    }

    /** No store answers here, so a purchase never completes. */
    public static int buy(String sku) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}

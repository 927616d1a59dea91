/*
 * Wraps the static StoreBillingService for the screens. queryInventory builds an Inventory holding
 * a Purchase for each owned product id and hands it to the listener with an OK result.
 * launchPurchaseFlow buys first and, on success, reports through that same query. The listener is
 * always called before the method returns.
 */
package com.pelrovik.replaybutton.helper;

import billing.StoreBillingService;

/**
 * Asks the billing service which products are owned, and starts purchases.
 */
public class BillingHelper {

    public interface QueryListener {
        void onQueryResult(BillingResult result, Inventory inv);
    }

    /** Reports the owned products to the listener. */
    public void queryInventory(QueryListener listener) {
        Inventory inv = new Inventory();
        for (String sku : StoreBillingService.getOwnedSkus()) {
            inv.addPurchase(new Purchase(sku));
        }
        listener.onQueryResult(new BillingResult(StoreBillingService.RESULT_OK), inv);
    }

    /** Buys the product; when the purchase goes through, the listener gets the new inventory. */
    public void launchPurchaseFlow(String sku, QueryListener listener) {
        int response = StoreBillingService.buy(sku);
        if (response == StoreBillingService.RESULT_OK) {
            queryInventory(listener);
        } else {
            // A failed purchase reports its own response code with an empty inventory, so a
            // listener must check isFailure before trusting the products.
            listener.onQueryResult(new BillingResult(response), new Inventory());
        }
    }
}

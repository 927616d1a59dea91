/*
 * Maps product ids to Purchase objects. Only code in this package can add entries, and a second
 * purchase with the same id replaces the first.
 */
package com.pelrovik.replaybutton.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    /** Returns the purchase of the product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

/*
 * Holds the product id of one owned product, fixed when it is created.
 */
package com.pelrovik.replaybutton.helper;

/**
 * A product the user owns.
 */
public class Purchase {
    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }
}

/*
 * Wraps one billing response code; isFailure is true for every code except
 * StoreBillingService.RESULT_OK.
 */
package com.pelrovik.replaybutton.helper;

import billing.StoreBillingService;

/**
 * The response code of one call to the billing service.
 */
public class BillingResult {
    private final int response;

    BillingResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != StoreBillingService.RESULT_OK;
    }
}

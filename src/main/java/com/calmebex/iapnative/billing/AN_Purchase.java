package com.calmebex.iapnative.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Purchase records handed to the native side as JSON.
 */
public class AN_Purchase {

    /**
     * The outcome of a purchases query. Gson serializes the fields as they are named here.
     */
    public static class PurchasesResult {

        public int responseCode;
        public BillingResult billingResult;
        public List<Purchase> purchases;

        public PurchasesResult(int responseCode, BillingResult billingResult, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.billingResult = billingResult;
            this.purchases = purchases;
        }
    }
}

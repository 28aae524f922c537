// Stand-in for the Play billing library's BillingClient: there is no store here, so a client owns
// no purchases (the user has paid for nothing) until a test adds one with addPurchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final int OK = 0;

    private final Map<String, List<Purchase>> purchasesByType = new HashMap<>();

    public BillingClient() {
    }

    /**
     * Records a purchase of the given product type (such as "inapp" or "subs").
     */
    public synchronized void addPurchase(String productType, Purchase purchase) {
        purchasesByType.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    /**
     * Answers OK with the purchases of the requested product type, on another thread.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        final List<Purchase> purchases;
        synchronized (this) {
            purchases = new ArrayList<>(purchasesByType.getOrDefault(params.getProductType(), new ArrayList<>()));
        }
        new Thread(() -> listener.onQueryPurchasesResponse(new BillingResult(OK, ""), purchases)).start();
    }
}

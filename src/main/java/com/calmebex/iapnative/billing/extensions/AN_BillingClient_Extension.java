package com.calmebex.iapnative.billing.extensions;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calmebex.iapnative.billing.AN_Purchase;
import com.calmebex.iapnative.core.utility.AN_HashStorage;
import com.google.gson.Gson;

public class AN_BillingClient_Extension {

    private static final String TAG = "Billing_Extension";
    private static final Gson gson = new Gson();

    public static String QueryPurchases(int billingClientId, String ProductType) {
        // Get BillingClient from AN_HashStorage by ID
        BillingClient billingClient = (BillingClient) AN_HashStorage.get(billingClientId);

        // Container for response json
        final String[] queryPurchasesJson = new String[1];

        Log.d(TAG, "Start QueryPurchases...");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(ProductType)
                .build();
        // The one-element array lets the lambda store its result where the loop below can read it.
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            // Wrap result as PurchasesResult
            AN_Purchase.PurchasesResult purchasesResult = new AN_Purchase.PurchasesResult(billingResult.getResponseCode(), billingResult, list);

            // Save result as json
            queryPurchasesJson[0] = gson.toJson(purchasesResult);
        });

        // Wait for the callback to be called and store the result
        while (queryPurchasesJson[0] == null) {
            // Blocks the calling thread, checking every 10 ms with no timeout, until the callback
            // stores the JSON. Gson never returns null for a non-null object, so one write ends
            // the loop.
            try {
                Thread.sleep(10); // Sleep between checks of the result
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so callers see no checked exception.
                throw new RuntimeException(e);
            }
        }
        Log.d(TAG, "QueryPurchases completed with result: " + queryPurchasesJson[0]);
        // Return the json result
        return queryPurchasesJson[0];
    }
}

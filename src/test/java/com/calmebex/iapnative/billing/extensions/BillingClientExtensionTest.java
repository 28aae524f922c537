/*
 * Checks that AN_BillingClient_Extension.QueryPurchases, given the id AN_HashStorage returned for
 * a BillingClient, answers with JSON holding responseCode 0 and a purchases array filtered by
 * purchase type. Each purchase appears with its originalJson text unchanged.
 */
package com.calmebex.iapnative.billing.extensions;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calmebex.iapnative.core.utility.AN_HashStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingClientExtensionTest {

    private final BillingClient client = new BillingClient();
    /**
     * JUnit builds a new test instance per test method, so each test stores a fresh client with no
     * purchases.
     */
    private final int clientId = AN_HashStorage.add(client);

    @Test
    public void queryPurchasesReportsOkWithNoPurchases() throws Exception {
        JSONObject result = new JSONObject(AN_BillingClient_Extension.QueryPurchases(clientId, "inapp"));
        assertEquals(0, result.getInt("responseCode"));
        assertEquals(0, result.getJSONArray("purchases").length());
    }

    @Test
    public void queryPurchasesShowsAddedPurchaseOfThatType() throws Exception {
        client.addPurchase("inapp", new Purchase("{\"productId\":\"gems\"}", "sig"));
        // The added purchase comes back as the only inapp entry, its JSON text unchanged.
        JSONArray inapp = new JSONObject(AN_BillingClient_Extension.QueryPurchases(clientId, "inapp")).getJSONArray("purchases");
        assertEquals(1, inapp.length());
        assertEquals("{\"productId\":\"gems\"}", inapp.getJSONObject(0).getString("originalJson"));
        // The same client queried for subs shows nothing, so purchases are kept apart by type.
        assertEquals(0, new JSONObject(AN_BillingClient_Extension.QueryPurchases(clientId, "subs")).getJSONArray("purchases").length());
    }
}

// Stand-in for the Play billing library's Purchase: a purchase record made of the store's
// original JSON and its signature.
package com.android.billingclient.api;

public final class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}

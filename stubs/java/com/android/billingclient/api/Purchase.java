// Stand-in for Play Billing's Purchase (see BillingClient; only tests make one exist).
package com.android.billingclient.api;

public class Purchase {

    private final String purchaseToken;
    private final String sku;

    Purchase(String purchaseToken, String sku) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }
}

package com.android.billingclient.api;

/** Test-only: sets the billing stand-in to end its purchase flow paid (a token) or unpaid (null). */
public final class PaidBilling {
    private PaidBilling() {
    }

    public static void set(String purchaseToken) {
        BillingClient.paidPurchaseToken = purchaseToken;
    }
}

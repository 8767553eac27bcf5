// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

/** Pending purchases are always reported by the stand-in store, so the params carry nothing. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder enableOneTimeProducts() { return this; }
        public Builder enablePrepaidPlans() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}

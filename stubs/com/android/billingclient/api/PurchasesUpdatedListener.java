// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}

// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    /** The product is not in the store's catalogue. */
    public static final int PRODUCT_NOT_FOUND = 3;
    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() { return productId; }
    public int getStatusCode() { return statusCode; }
}

// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    private BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public static BillingResult of(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public int getResponseCode() { return responseCode; }
    public String getDebugMessage() { return debugMessage; }
    /** The stand-in store gives no sub response code. */
    public int getOnPurchasesUpdatedSubResponseCode() { return 0; }
}

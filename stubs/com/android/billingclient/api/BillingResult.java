// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;
    private final int subResponseCode;

    BillingResult(int responseCode, String debugMessage, int subResponseCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.subResponseCode = subResponseCode;
    }

    public static BillingResult of(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage, 0);
    }

    public int getResponseCode() { return responseCode; }
    public String getDebugMessage() { return debugMessage; }
    public int getOnPurchasesUpdatedSubResponseCode() { return subResponseCode; }
}

// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

/** The stand-in store has no in-app message of any category, so the params carry nothing. */
public final class InAppMessageParams {
    public static Builder newBuilder() { return new Builder(); }

    public interface InAppMessageCategoryId {
        int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0;
        int TRANSACTIONAL = 2;
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int category) { return this; }
        public InAppMessageParams build() { return new InAppMessageParams(); }
    }
}

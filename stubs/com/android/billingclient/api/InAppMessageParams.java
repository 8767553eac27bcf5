// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class InAppMessageParams {
    final Set<Integer> categories;

    private InAppMessageParams(Set<Integer> categories) { this.categories = categories; }

    public static Builder newBuilder() { return new Builder(); }

    public interface InAppMessageCategoryId {
        int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0;
        int TRANSACTIONAL = 2;
    }

    public static final class Builder {
        private final Set<Integer> categories = new HashSet<>();

        public Builder addInAppMessageCategoryToShow(int category) { categories.add(category); return this; }
        public InAppMessageParams build() { return new InAppMessageParams(categories); }
    }
}

// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import java.util.List;

/** A purchase flow: what it buys and for which account. The stand-in store reads nothing else. */
public final class BillingFlowParams {
    private List<ProductDetailsParams> productDetailsParamsList;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;

    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    /** The product the flow buys: the first of its list. */
    public ProductDetails getProductDetails() { return productDetailsParamsList.get(0).productDetails; }
    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
    public String getObfuscatedProfileId() { return obfuscatedProfileId; }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParamsList = list; return this; }
        public Builder setObfuscatedAccountId(String id) { params.obfuscatedAccountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { params.obfuscatedProfileId = id; return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) { return this; }
        /**
         * The list is not checked, so an empty or unset product list passes, unlike Play Billing,
         * whose build() rejects a flow without product details.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        private ProductDetails productDetails;

        private ProductDetailsParams() {}

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails details) { params.productDetails = details; return this; }
            /**
             * The offer token is dropped without any check; Play Billing requires one to build the
             * params of a subscription product.
             */
            public Builder setOfferToken(String token) { return this; }
            public Builder setSubscriptionProductReplacementParams(SubscriptionProductReplacementParams replacement) { return this; }
            public ProductDetailsParams build() { return params; }
        }

        public static final class SubscriptionProductReplacementParams {
            public static Builder newBuilder() { return new Builder(); }

            public static final class Builder {
                public Builder setOldProductId(String id) { return this; }
                public Builder setReplacementMode(int mode) { return this; }
                public SubscriptionProductReplacementParams build() { return new SubscriptionProductReplacementParams(); }
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setOldPurchaseToken(String token) { return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }
    }
}

// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A product of the store's catalogue, read from the JSON fields the store sends. */
public final class ProductDetails {
    private final JSONObject json;

    ProductDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getProductId() { return json.optString("productId"); }
    public String getProductType() { return json.optString("type"); }
    public String getTitle() { return json.optString("title"); }
    public String getName() { return json.optString("name"); }
    public String getDescription() { return json.optString("description"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        return list;
    }

    private static String optNull(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /** A price as the store sends it, shared by one-time offers and pricing phases. */
    abstract static class Price {
        final JSONObject json;

        Price(JSONObject json) { this.json = json; }

        public String getFormattedPrice() { return json.optString("formattedPrice"); }
        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }
        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject json) { super(json); }

        public PreorderDetails getPreorderDetails() {
            JSONObject pre = json.optJSONObject("preorderDetails");
            return pre == null ? null : new PreorderDetails(pre.optLong("preorderReleaseTimeMillis"));
        }

        public static final class PreorderDetails {
            private final long releaseTimeMillis;

            PreorderDetails(long releaseTimeMillis) { this.releaseTimeMillis = releaseTimeMillis; }

            public long getPreorderReleaseTimeMillis() { return releaseTimeMillis; }
        }
    }

    /**
     * Play Billing's subscription offers also give their offer tags, which this stub does not
     * read.
     */
    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) { this.json = json; }

        public String getBasePlanId() { return json.optString("basePlanId"); }
        public String getOfferId() { return optNull(json, "offerId"); }
        public String getOfferToken() { return optNull(json, "offerIdToken"); }

        public PricingPhases getPricingPhases() {
            JSONArray phases = json.optJSONArray("pricingPhases");
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) list.add(new PricingPhase(phases.optJSONObject(i)));
            return new PricingPhases(list);
        }

        public InstallmentPlanDetails getInstallmentPlanDetails() {
            JSONObject plan = json.optJSONObject("installmentPlanDetails");
            return plan == null ? null : new InstallmentPlanDetails(plan);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) { this.phases = phases; }

        public List<PricingPhase> getPricingPhaseList() { return phases; }
    }

    /**
     * Only the price getters exist here; Play Billing's pricing phase also gives the billing
     * period, the billing cycle count and the recurrence mode.
     */
    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject json) { super(json); }
    }

    public static final class InstallmentPlanDetails {
        private final JSONObject json;

        InstallmentPlanDetails(JSONObject json) { this.json = json; }

        public int getInstallmentPlanCommitmentPaymentsCount() { return json.optInt("commitmentPaymentsCount"); }
        public int getSubsequentInstallmentPlanCommitmentPaymentsCount() { return json.optInt("subsequentCommitmentPaymentsCount"); }
    }
}

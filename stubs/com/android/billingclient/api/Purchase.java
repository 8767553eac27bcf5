// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase, read from the JSON the store signs. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private static List<String> products(JSONObject json) {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) products.add(ids.optString(i));
        if (ids == null && json.has("productId")) products.add(json.optString("productId"));
        return products;
    }

    private String optNull(String key) { return json.isNull(key) ? null : json.optString(key); }

    public String getOrderId() { return optNull("orderId"); }
    public List<String> getProducts() { return products(json); }
    public long getPurchaseTime() { return json.optLong("purchaseTime"); }
    public String getPurchaseToken() { return json.optString("purchaseToken", json.optString("token")); }
    public int getQuantity() { return json.optInt("quantity", 1); }
    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }
    public boolean isSuspended() { return json.optBoolean("isSuspended"); }
    public String getOriginalJson() { return originalJson; }
    /**
     * Play Billing's Purchase also gives the package name, the developer payload and whether the
     * purchase auto-renews, none of which this stub offers.
     */
    public String getSignature() { return signature; }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = optNull("obfuscatedAccountId");
        String profile = optNull("obfuscatedProfileId");
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    public PendingPurchaseUpdate getPendingPurchaseUpdate() {
        JSONObject update = json.optJSONObject("pendingPurchaseUpdate");
        return update == null ? null : new PendingPurchaseUpdate(products(update), update.optString("purchaseToken"));
    }

    public static final class PendingPurchaseUpdate {
        private final List<String> products;
        private final String purchaseToken;

        PendingPurchaseUpdate(List<String> products, String purchaseToken) {
            this.products = products;
            this.purchaseToken = purchaseToken;
        }

        public List<String> getProducts() { return products; }
        public String getPurchaseToken() { return purchaseToken; }
    }
}

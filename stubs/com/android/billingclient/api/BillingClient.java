// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingClient.java.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Play Billing's client. It connects at once and answers unpaid: its catalogue holds
 * only what setCatalogue put in; a purchase flow ends without a purchase (user cancelled) and the
 * store owns nothing, unless test code sets a StoreAnswer or owned purchases; consume and
 * acknowledge succeed only for an owned token; the billing country is the device locale's; in-app
 * messages need no action. Callbacks arrive on the main looper.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult result, String purchaseToken);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface InAppMessageResponseListener {
        void onInAppMessageResponse(InAppMessageResult result);
    }

    /** What the store answers where a payment is involved. Only tests set another than the unpaid one. */
    public interface StoreAnswer {
        /** The purchases a finished flow reports, or null when the user cancels it. */
        List<Purchase> purchaseFlow(BillingFlowParams params);

        /** The code a consume or acknowledge fails with before the store's own rules, or OK. */
        default int finish(String purchaseToken) {
            return BillingResponseCode.OK;
        }
    }

    private static final StoreAnswer UNPAID = params -> null;
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static StoreAnswer storeAnswer = UNPAID;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The store's catalogue: a JSON array of product details objects. */
    public static void setCatalogue(String productsJson) throws JSONException {
        catalogue.clear();
        JSONArray products = new JSONArray(productsJson);
        for (int i = 0; i < products.length(); i++) {
            ProductDetails details = new ProductDetails(products.getJSONObject(i).toString());
            catalogue.put(details.getProductId(), details);
        }
    }

    public static void setStoreAnswer(StoreAnswer answer) {
        storeAnswer = answer == null ? UNPAID : answer;
    }

    public static void setOwnedPurchases(List<Purchase> purchases) {
        owned.clear();
        for (Purchase purchase : purchases) owned.put(purchase.getPurchaseToken(), purchase);
    }

    /**
     * The context is ignored here, whereas Play Billing uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        /**
         * A client is built even with no listener and without enablePendingPurchases; Play
         * Billing's build() throws IllegalArgumentException in either case, and this stub drops
         * the pending purchases params it is given.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static final BillingResult OK = BillingResult.of(BillingResponseCode.OK, "");

    /**
     * The client is ready as soon as this call returns and stays ready until endConnection, so
     * onBillingServiceDisconnected is never called; in Play Billing readiness waits on the service
     * connection and can be lost.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        BillingConfig config = new BillingConfig(Locale.getDefault().getCountry());
        main.post(() -> configListener.onBillingConfigResponse(OK, config));
    }

    private static String typeOf(String productId) {
        ProductDetails details = catalogue.get(productId);
        return details == null ? ProductType.INAPP : details.getProductType();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
            else unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.PRODUCT_NOT_FOUND));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(OK, new QueryProductDetailsResult(found, unfetched)));
    }

    /**
     * The activity is ignored and no purchase screen opens; in Play Billing the purchase UI is
     * shown over that activity, and the outcome still comes through onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!catalogue.containsKey(params.getProductDetails().getProductId())) {
            return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        main.post(() -> {
            List<Purchase> purchases = storeAnswer.purchaseFlow(params);
            if (purchases == null) {
                listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                return;
            }
            for (Purchase purchase : purchases) owned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(OK, purchases);
        });
        return OK;
    }

    private BillingResult finish(String purchaseToken) {
        int code = storeAnswer.finish(purchaseToken);
        if (code != BillingResponseCode.OK) return BillingResult.of(code, "Store answered " + code + ".");
        if (!owned.containsKey(purchaseToken)) return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        return OK;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = finish(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) owned.remove(params.purchaseToken);
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = finish(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = owned.get(params.purchaseToken);
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                owned.put(params.purchaseToken, new Purchase(json.toString(), purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (typeOf(purchase.getProducts().get(0)).equals(params.productType)) purchases.add(purchase);
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(OK, purchases));
    }

    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener messageListener) {
        main.post(() -> messageListener.onInAppMessageResponse(
                new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)));
        return OK;
    }
}

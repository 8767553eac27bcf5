/*
 * Drives the billing manager against a BillingClient whose static setters supply the catalogue,
 * the owned purchases and the store's answers to purchase flows and finish calls. Unity messages
 * are read back from the UnitySendMessage log tag as Receiver.Method(payload) strings. setUp
 * initializes the manager with subscription coalescing off and idles the main looper once so the
 * connection completes. Tests that purchase first call fetch() so the products are known, and
 * paid() decides what a flow returns. Coalescing and retries are checked by advancing the looper
 * clock by exact milliseconds.
 */
package com.tellelix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MIDBillingManagerTest {
    /**
     * Two products: gems, a one-time purchase at 990000 micros, and vip, a subscription with one
     * offer and a single pricing phase at 4990000 micros.
     */
    private static final String CATALOGUE = "[{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\",\"description\":\"A bag\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}},"
            + "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"Monthly\",\"subscriptionOfferDetails\":"
            + "[{\"basePlanId\":\"m\",\"offerIdToken\":\"vip-token\",\"pricingPhases\":[{\"formattedPrice\":\"$4.99\","
            + "\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}]}]}]";
    private MIDBillingManager manager;
    /**
     * Numbers the tokens that paid() hands out, so the first paid purchase of a test is token1,
     * which the finish and deferral tests rely on.
     */
    private int purchaseCount;

    @Before
    public void setUp() throws Exception {
        BillingClient.setCatalogue(CATALOGUE);
        // The BillingClient settings are static and outlive a test, so each one is reset here or
        // in tearDown.
        BillingClient.setOwnedPurchases(Collections.emptyList());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new MIDBillingManager(activity, "Receiver");
        // A zero delay means subscription purchases are not held back by a timer; only the
        // coalescing test raises it.
        manager.setSubCoalesceDelay(0);
        manager.initialize();
        // Idling for zero milliseconds runs work already posted, such as the connection callback,
        // without moving the clock.
        idle(0);
    }

    @After
    public void tearDown() {
        // Clears the store answer so a paying answer from one test cannot make the next test's
        // purchases succeed.
        BillingClient.setStoreAnswer(null);
        manager.shutdown();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The Unity messages since the last look, NativeLog lines left out. */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // Skipping NativeLog lines and then clearing the log means each call returns only the
            // messages since the previous call, regardless of debug logging.
            if (!item.msg.startsWith("Receiver.NativeLog")) messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    private static Purchase purchase(String productId, String token, int state, long time, String account, String profile) throws Exception {
        // The orderId is GPA. plus the token, which is why a deferred purchase reports GPA.token1;
        // putOpt leaves out the account and profile keys when they are null.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", productId).put("purchaseToken", token)
                .put("purchaseState", state).put("purchaseTime", time).putOpt("obfuscatedAccountId", account)
                .putOpt("obfuscatedProfileId", profile).toString(), "signature");
    }

    /** The store takes payment: each flow buys its product, in the given state. */
    private void paid(int state) {
        BillingClient.setStoreAnswer(params -> {
            try {
                return List.of(purchase(params.getProductDetails().getProductId(), "token" + ++purchaseCount, state, 1000,
                        params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
            } catch (Exception e) {
                // JSONObject.put throws the checked JSONException, which the lambda may not throw,
                // so it is wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    private void fetch() {
        // Fetches both products as generation 1; messages() then drops the ProductsFetched reply
        // so a test sees only its own messages.
        manager.fetchProducts("{\"gen\":1,\"ids\":[\"gems\",\"vip\"],\"types\":[1,2]}");
        idle(0);
        messages();
    }

    @Test
    public void initializeConnectsReportsTheStorefrontAndShutdownStops() {
        manager.setDebugMode(true);
        // Index 1 is read because another UnitySendMessage line is logged ahead of the debug-mode
        // line.
        assertEquals("Receiver.NativeLog(d:setDebugMode=true)", ShadowLog.getLogsForTag("UnitySendMessage").get(1).msg);
        manager.setDebugMode(false);
        // The storefront country was sent by initialize in setUp; the debug-mode lines are
        // filtered out.
        assertEquals(List.of("Receiver.StorefrontCountry(\"US\")"), messages());
        manager.onAppResumed();
        idle(0);
        assertEquals(List.of("Receiver.StorefrontCountry(\"US\")"), messages());
        manager.shutdown();
        // After shutdown a fetch produces no message at all, not even a failure.
        manager.fetchProducts("{\"gen\":2,\"ids\":[\"gems\"]}");
        idle(0);
        assertEquals(List.of(), messages());
    }

    @Test
    public void fetchProductsAnswersTheCatalogueAndReportsTheRest() throws Exception {
        messages();
        manager.fetchProducts("{\"gen\":4,\"ids\":[\"gems\",\"vip\",\"nope\"],\"types\":[1,2,1]}");
        idle(0);
        // The unknown id is reported in a log line rather than in the payload, and it is dropped
        // from the items, leaving 2.
        assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg.contains("unfetched pid=nope status=3"));
        // The regex strips the Receiver.ProductsFetched( wrapper, leaving the JSON payload.
        JSONObject fetched = new JSONObject(messages().get(0).replaceAll("^Receiver.ProductsFetched\\((.*)\\)$", "$1"));
        assertEquals(4, fetched.getInt("gen"));
        assertEquals(2, fetched.getJSONArray("items").length());
        JSONObject vip = fetched.getJSONArray("items").getJSONObject(1);
        assertEquals("$4.99", vip.getString("LocalizedPriceString"));
        assertEquals(2, vip.getInt("ProductType"));
        // A types array longer than ids gets the same error as text that is not JSON, and both
        // failures carry gen 0 rather than 5. No idle is needed because these failures are sent at
        // once.
        manager.fetchProducts("{\"gen\":5,\"ids\":[\"gems\"],\"types\":[1,2]}");
        manager.fetchProducts("not json");
        assertEquals(List.of("Receiver.ProductsFetchFailed({\"error\":\"fetchProducts: JSON parse error\",\"gen\":0})",
                "Receiver.ProductsFetchFailed({\"error\":\"fetchProducts: JSON parse error\",\"gen\":0})"), messages());
    }

    @Test
    public void anUnpaidPurchaseFails() {
        fetch();
        // With no store answer set, the flow ends as a user cancellation, error 1.
        manager.purchase("gems", 1, null);
        idle(0);
        assertEquals(List.of("Receiver.PurchaseFailed({\"productId\":\"gems\",\"error\":1,\"message\":\"User cancelled\"})"), messages());
    }

    @Test
    public void aPaidPurchaseIsHeldUntilFlushAndFinishedOnce() throws Exception {
        fetch();
        paid(0);
        manager.setCustomReceiptData("profile-1", "player-1");
        manager.purchase("gems", 1, null);
        idle(0);
        // A paid purchase is held, and nothing is sent until flushQueuedPurchases releases it.
        assertEquals(List.of(), messages());
        manager.flushQueuedPurchases();
        idle(0);
        JSONObject tx = new JSONObject(messages().get(0).replaceAll("^Receiver.PurchaseSucceeded\\((.*)\\)$", "$1"));
        assertEquals("gems", tx.getString("ProductId"));
        // Uid is the first argument of setCustomReceiptData, passed through the flow into the
        // purchase.
        assertEquals("profile-1", tx.getString("Uid"));
        manager.finishTransaction("token1", true);
        idle(0);
        // A second finish of the same token reports success false, so a transaction is finished
        // only once.
        manager.finishTransaction("token1", true);
        idle(0);
        assertEquals(List.of("Receiver.TransactionFinished({\"transactionId\":\"token1\",\"success\":true})",
                "Receiver.TransactionFinished({\"transactionId\":\"token1\",\"success\":false})"), messages());
    }

    @Test
    public void aPendingPurchaseIsDeferred() {
        fetch();
        // Purchase state 4 is reported as deferred rather than succeeded, with the order id as
        // transactionId.
        paid(4);
        manager.purchase("gems", 1, null);
        idle(0);
        assertEquals(List.of("Receiver.PurchaseDeferred({\"productId\":\"gems\",\"transactionId\":\"GPA.token1\"})"), messages());
    }

    @Test
    public void subscriptionsAreCoalescedToTheNewest() throws Exception {
        fetch();
        // Flushing first means later purchases are sent as they arrive instead of being queued.
        manager.flushQueuedPurchases();
        manager.setSubCoalesceDelay(500);
        // Two owned purchases of the same subscription, bought at times 1000 and 2000; only the
        // later one should be delivered.
        BillingClient.setOwnedPurchases(List.of(purchase("vip", "old", 0, 1000, null, null), purchase("vip", "new", 0, 2000, null, null)));
        manager.restoreTransactions();
        // RestoreInitiated is sent at once, while the purchases wait out the 500 ms coalescing
        // delay: nothing else arrives after 400 ms, and exactly one delivery arrives 100 ms later.
        idle(400);
        assertEquals(List.of("Receiver.RestoreInitiated({\"success\":true,\"error\":\"\"})"), messages());
        idle(100);
        List<String> delivered = messages();
        assertEquals(1, delivered.size());
        assertTrue(delivered.get(0).contains("\"PurchaseToken\":\"new\""));
    }

    @Test
    public void aRestoreBeforeTheConnectionAnswersNotReady() {
        MIDBillingManager unconnected = new MIDBillingManager(Robolectric.buildActivity(Activity.class).setup().get(), "Receiver");
        messages();
        // This manager was never initialized, so restore fails immediately without any looper
        // idling.
        unconnected.restoreTransactions();
        assertEquals(List.of("Receiver.RestoreInitiated({\"success\":false,\"error\":\"BillingClient not ready\"})"), messages());
    }

    @Test
    public void aTransientFinishErrorIsRetried() throws Exception {
        BillingClient.setOwnedPurchases(List.of(purchase("gems", "owned", 0, 1000, null, null)));
        int[] calls = {0};
        BillingClient.setStoreAnswer(new BillingClient.StoreAnswer() {
            public List<Purchase> purchaseFlow(BillingFlowParams params) { return null; }
            // The first finish answers SERVICE_UNAVAILABLE and later ones succeed. The retry fires
            // exactly 2000 ms later: nothing at 1999 ms, success at 2000 ms.
            public int finish(String token) { return calls[0]++ == 0 ? BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE : 0; }
        });
        messages();
        manager.finishTransaction("owned", false);
        idle(1999);
        assertEquals(List.of(), messages());
        idle(1);
        assertEquals(List.of("Receiver.TransactionFinished({\"transactionId\":\"owned\",\"success\":true})"), messages());
    }

    @Test
    public void changeSubscriptionLaunchesTheSwitch() {
        fetch();
        // A subscription change follows the same rules: cancelled with no store answer, and
        // succeeded once paid and flushed.
        manager.changeSubscription("vip", "old-token", "vip", null, 2);
        idle(0);
        assertEquals(List.of("Receiver.PurchaseFailed({\"productId\":\"vip\",\"error\":1,\"message\":\"User cancelled\"})"), messages());
        paid(0);
        manager.flushQueuedPurchases();
        manager.changeSubscription("vip", "old-token", "vip", null, 2);
        idle(0);
        assertTrue(messages().get(0).startsWith("Receiver.PurchaseSucceeded({\"ProductId\":\"vip\""));
    }

    @Test
    public void subscriptionMessagesNeedNoAction() {
        messages();
        manager.showSubscriptionMessages();
        idle(0);
        // Nothing needs showing, so the manager only logs under IAP:Android and sends no Unity
        // message.
        assertTrue(ShadowLog.getLogsForTag("IAP:Android").stream().anyMatch(l -> l.msg.contains("no action needed")));
        assertEquals(List.of(), messages());
    }
}

/*
 * Connects the Android billing library's BillingClient to a Unity receiver object and reports
 * every outcome as a named JSON message through MIDBillingBridge.sendToUnity. It fetches product
 * details, launches purchases and subscription replacements, finishes purchases by consume or
 * acknowledge with retries, and restores owned purchases. Public entry points may be called from
 * any thread and post their work to the main thread, and each billing callback hops back there, so
 * most state is touched only there. Work that arrives before the client is ready is queued and
 * drained when setup succeeds. initialize must run first; shutdown cancels timers and drops queued
 * work.
 */
package com.tellelix.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance acts as both the purchase-update listener given to the BillingClient builder and
 * the connection-state listener given to startConnection, so connection events and purchase
 * results all come back to this object.
 */
public final class MIDBillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "IAP:Android";

    /**
     * Each log helper writes to logcat under TAG with LOG_PREFIX and then offers the same text to
     * forwardLog. The Throwable variant forwards only the exception message, never the stack
     * trace, so the receiver sees a one-line "msg: reason" entry.
     */
    private static void logd(String msg) { Log.d(TAG, LOG_PREFIX + msg); forwardLog("d", msg); }
    private static void logw(String msg) { Log.w(TAG, LOG_PREFIX + msg); forwardLog("w", msg); }
    private static void loge(String msg) { Log.e(TAG, LOG_PREFIX + msg); forwardLog("e", msg); }
    private static void loge(String msg, Throwable t) { Log.e(TAG, LOG_PREFIX + msg, t); forwardLog("e", msg + ": " + (t != null ? t.getMessage() : "null")); }

    /**
     * Sends a "NativeLog" message whose payload is the level letter, a colon and the text, for
     * example "w:Reconnect limit reached (15)...". Nothing is forwarded before a manager has been
     * constructed, because s_receiverName is still null until then.
     */
    private static void forwardLog(String level, String msg) {
        if (s_receiverName == null) return;
        // Debug-level lines are only forwarded when debug mode is on.
        boolean debug = s_debugMode;
        if ("d".equals(level) && !debug) return;
        // Reentrancy guard: the finally block ensures the flag is always cleared.
        if (s_isForwarding) return;
        s_isForwarding = true;
        try {
            MIDBillingBridge.sendToUnity(s_receiverName, "NativeLog", level + ":" + msg);
        } catch (Exception e) {
            // Log.e is called directly rather than loge, so the report of a failed forward is only
            // written locally and never triggers another forward attempt.
            Log.e(TAG, LOG_PREFIX + "forwardLog error: " + e.getMessage());
        } finally {
            s_isForwarding = false;
        }
    }

    private static final String SUBSCRIPTION_ID_MARKER = "_sub_";

    private static final String LOG_PREFIX = "[IAP] ";

    // Finish-retry buckets keyed off BillingResponseCode values.
    // Transient (retry with backoff): SERVICE_TIMEOUT, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE
    // and NETWORK_ERROR. Any other non-OK code is a terminal failure for finish.
    private static final int[] FINISH_RETRY_TRANSIENT = {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.NETWORK_ERROR };
    /**
     * Attempts are numbered from 0, so a finish can make up to four calls in all: the first one
     * and three retries after 2, 4 and 8 seconds.
     */
    private static final int FINISH_MAX_RETRIES = 3;

    // Capacity caps for pending queues; on overflow the oldest entry is dropped.
    private static final int MAX_QUEUED_PURCHASES       = 50;
    /**
     * Fetch requests are stored as raw JSON. An overflowing one evicts the oldest without sending
     * any failure message for it, so that caller never gets a reply.
     */
    private static final int MAX_PENDING_FETCH_REQUESTS = 10;
    /**
     * Unlike the fetch queue, an evicted finish request is answered with a failed
     * TransactionFinished, so its caller still gets a result.
     */
    private static final int MAX_PENDING_FINISH_REQUESTS = 20;
    /**
     * This cap applies to purchases waiting for their product type. An evicted purchase is only
     * logged and is not reported to the receiver.
     */
    private static final int MAX_PENDING_TYPE_RESOLUTION = 20;

    // ---- Static config ----
    private static volatile boolean s_debugMode = false;
    /**
     * Static so that the static log helpers can reach it. The constructor sets it, so the most
     * recently constructed manager decides where forwarded log lines go.
     */
    private static volatile String  s_receiverName = null;
    /**
     * Read and written only inside forwardLog, where it serves as the reentrancy flag.
     */
    private static boolean          s_isForwarding = false;

    /**
     * This switch only controls whether debug ("d") lines are forwarded to the receiver. Logcat
     * gets every level whatever its value. The log line right after this assignment is itself
     * forwarded only when debug mode was turned on.
     */
    public void setDebugMode(boolean enabled) {
        s_debugMode = enabled;
        logd("setDebugMode=" + enabled);
    }

    // Delay for subscription delivery coalescing. 0 = deliver immediately.
    private long m_subCoalesceDelayMs = 1000L;

    /**
     * Negative values are clamped to 0; for example, -5 becomes 0, which makes processPurchase
     * deliver subscriptions at once. The value is read when each subscription purchase is
     * processed, so a change affects only later purchases.
     */
    public void setSubCoalesceDelay(int ms) {
        m_subCoalesceDelayMs = Math.max(0, ms);
        logd("setSubCoalesceDelay=" + m_subCoalesceDelayMs + "ms");
    }

    // ---- Reconnect constants ----
    private static final long RECONNECT_BASE_MS = 1000L;
    /**
     * Together with RECONNECT_BASE_MS, this gives delays of 1s, 2s, 4s and so on up to 64s. From
     * the eighth attempt on, the doubled value of 128s is capped to 120s.
     */
    private static final long RECONNECT_MAX_MS  = 120_000L;
    /**
     * Once reconnectAttempts reaches this count, scheduleReconnect stops posting timers. Only
     * onAppResumed starts connecting again.
     */
    private static final int  RECONNECT_MAX_ATTEMPTS = 15;

    // ---- Instance fields ----
    private final Activity activity;
    private final String receiverName;
    private final Handler mainHandler;
    /**
     * Created in initialize and set to null in shutdown, both on the main thread. Every user
     * checks it for null and isReady before calling into it.
     */
    private BillingClient billingClient;

    /**
     * Set before the setup work is posted, so a second initialize that arrives before the client
     * exists is still ignored. shutdown clears it, which lets initialize run again afterwards.
     */
    private volatile boolean isInitialized = false;
    /**
     * Read and written only while holding the queuedPurchases monitor. It stays false from
     * construction until flushQueuedPurchases runs, and shutdown resets it to false.
     */
    private boolean isUnityReady = false;
    /**
     * Once true, runOnUiThread refuses new tasks, already-posted tasks return early, and most
     * billing callbacks drop their results. Only initialize sets it back to false.
     */
    private volatile boolean isShuttingDown = false;

    private String pendingProfileId = "";
    private String pendingPlayerId = "";
    /**
     * Holds the product id of the last flow that launchBillingFlow accepted, or "" when no flow is
     * in flight. onPurchasesUpdated uses it to name failures that arrive without purchases and to
     * emit PurchaseDeferred when the result is OK but holds no purchases.
     */
    private String pendingPurchaseProductId = "";

    /**
     * Transaction JSON strings kept until the receiver is ready, in arrival order. Access is
     * guarded by the list's own monitor, and that monitor is always taken inside
     * purchaseDeliveryLock, never the other way round.
     */
    private final List<String> queuedPurchases = new ArrayList<>();
    /**
     * Serializes sends of purchase-result messages, so a flush of queued purchases and a live
     * delivery cannot interleave out of order.
     */
    private final Object purchaseDeliveryLock = new Object();

    /**
     * Product id to the latest ProductDetails returned by any fetch or on-demand query. The
     * purchase and change-subscription paths read it to skip a round trip. It is a plain HashMap
     * used on the main thread.
     */
    private final Map<String, ProductDetails> productDetailsCache = new HashMap<>();
    /**
     * Product id to the caller's type number. Type 2 means subscription and is routed to SUBS
     * queries, dedup and coalescing; any other value is treated as a one-time product. Entries
     * come from fetch requests and from changeSubscriptionImpl.
     */
    private final Map<String, Integer> productTypeMap = new HashMap<>();

    /**
     * Holds the raw operation JSON of fetchProducts calls made while the client was not ready.
     * Parsing waits until the queue is drained in onBillingSetupFinished.
     */
    private final List<String> pendingFetchRequests = new ArrayList<>();
    // Finish requests that arrive while the BillingClient is not yet ready.
    // Drained by onBillingSetupFinished.
    private final List<PendingFinish> pendingFinishRequests = new ArrayList<>();

    // Purchases received before their product type is known in productTypeMap.
    // Deferred until a fetch supplies the type, then forwarded via processPurchase.
    private final List<Purchase> pendingTypeResolutionPurchases = new ArrayList<>();

    /**
     * Counts the reconnects scheduled since the last successful setup or app resume. It sets the
     * backoff exponent and keeps failure logs quiet after the first attempt.
     */
    private int reconnectAttempts = 0;
    /**
     * Set when the reconnect limit is hit. A successful setup and onAppResumed clear it.
     */
    private boolean isDormant = false;
    /**
     * True from startConnection until one of the two connection callbacks runs. It stops
     * connectToPlayStore from opening a second connection attempt meanwhile.
     */
    private boolean isConnecting = false;
    /**
     * The single delayed reconnect task still waiting to run. It is kept so a new schedule or an
     * app resume can cancel it first.
     */
    private Runnable pendingReconnect = null;

    // Subscription delivery held back for the coalesce window.
    private static final class PendingSubDelivery {
        final String json;
        final Runnable runnable;
        final long purchaseTimeMs;
        PendingSubDelivery(String json, Runnable runnable, long purchaseTimeMs) {
            this.json = json;
            this.runnable = runnable;
            this.purchaseTimeMs = purchaseTimeMs;
        }
    }
    /**
     * Keyed by product id, so at most one held subscription delivery exists per product at a time.
     * shutdown flushes and clears it.
     */
    private final Map<String, PendingSubDelivery> pendingSubDeliveries = new ConcurrentHashMap<>();

    /**
     * Only stores references and the receiver name; no BillingClient exists until initialize.
     * Setting the static receiver here means log forwarding starts as soon as a manager is built.
     */
    public MIDBillingManager(Activity activity, String receiverName) {
        this.activity = activity;
        // Null fallback to the default receiver name.
        this.receiverName = receiverName != null ? receiverName : "MIDPurchaseReceiver";
        // Bound to the main looper, so reconnect timers, finish retries and coalesce timers all
        // run on the main thread alongside the posted tasks.
        this.mainHandler = new Handler(Looper.getMainLooper());
        s_receiverName = this.receiverName;
    }

    // ========================================================================
    // UI thread dispatch
    // ========================================================================

    private boolean runOnUiThread(Runnable task) {
        // Runs the task inline when already on the main thread, and otherwise posts it through the
        // Activity. It returns false only when shutting down or when there is no activity, in
        // which case the task never runs, and callers use that to send a failure at once. Only the
        // posted path catches and logs Exceptions and checks isShuttingDown again; the inline path
        // lets exceptions reach the caller.
        if (isShuttingDown) return false;
        if (activity == null) {
            loge("runOnUiThread: activity is null");
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            activity.runOnUiThread(() -> {
                if (isShuttingDown) return;
                try {
                    task.run();
                } catch (Exception e) {
                    loge("runOnUiThread posted task error", e);
                }
            });
        }
        return true;
    }

    // ========================================================================
    // Lifecycle
    // ========================================================================

    public void initialize() {
        // The client is built on the main thread with this object as listener. Pending purchases
        // are enabled for one-time products and prepaid plans, so PENDING purchases can reach
        // processPurchase. The connection attempt starts right away, and its result arrives in
        // onBillingSetupFinished.
        try {
            // Double-init guard: a second call must not create a second BillingClient.
            if (isInitialized) {
                logw("initialize() called more than once, ignoring");
                return;
            }
            isInitialized = true;
            isShuttingDown = false;
            if (!runOnUiThread(() -> {
                try {
                    billingClient = BillingClient.newBuilder(activity)
                            .setListener(this)
                            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .enablePrepaidPlans()
                                    .build())
                            .build();
                    connectToPlayStore();
                } catch (Exception e) {
                    loge("initialize() UI thread error", e);
                }
            })) {
                loge("initialize: failed to post to UI thread");
            }
        } catch (Exception e) {
            loge("initialize() error", e);
        }
    }

    /**
     * The flags are raised first so that in-flight callbacks and posted tasks stop. Held
     * subscription deliveries are sent rather than lost. Every handler callback is then cancelled,
     * and the cross-thread queues are emptied at once. The BillingClient and the main-thread-only
     * maps are dealt with on the main thread.
     */
    public void shutdown() {
        try {
            isShuttingDown = true;
            isInitialized = false;
            isUnityReady = false;
            // Flush pending sub deliveries before clearing them.
            // Send directly under purchaseDeliveryLock: isUnityReady is already false,
            // so deliverPurchaseToUnity() would only queue them.
            for (PendingSubDelivery pending : pendingSubDeliveries.values()) {
                try {
                    mainHandler.removeCallbacks(pending.runnable);
                    synchronized (purchaseDeliveryLock) {
                        MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", pending.json);
                    }
                } catch (Exception flushEx) {
                    loge("shutdown: flush pending sub delivery error", flushEx);
                }
            }
            pendingSubDeliveries.clear();
            // This removes every runnable on the main-thread handler, including reconnect timers,
            // coalesce timers and finish retries waiting out their backoff. A finish cancelled
            // this way never sends a TransactionFinished message.
            mainHandler.removeCallbacksAndMessages(null);
            pendingReconnect = null;
            synchronized (queuedPurchases) { queuedPurchases.clear(); }
            synchronized (pendingFetchRequests) { pendingFetchRequests.clear(); }
            synchronized (pendingFinishRequests) { pendingFinishRequests.clear(); }

            if (activity != null) {
                // Activity.runOnUiThread is used directly, because the runOnUiThread helper
                // refuses tasks once isShuttingDown is true. Without this, the client would never
                // be disconnected.
                activity.runOnUiThread(() -> {
                    try {
                        if (billingClient != null) {
                            try {
                                billingClient.endConnection();
                            } catch (Exception e) {
                                loge("billingClient.endConnection() error", e);
                            }
                            billingClient = null;
                        }
                        // These maps and the in-flight product id are only touched on the main
                        // thread, so they are cleared inside the posted task rather than from the
                        // calling thread.
                        productDetailsCache.clear();
                        productTypeMap.clear();
                        pendingTypeResolutionPurchases.clear();
                        pendingSubDeliveries.clear();
                        pendingPurchaseProductId = "";
                        isConnecting = false;
                    } catch (Exception e) {
                        loge("shutdown UI thread error", e);
                    }
                });
            } else {
                // No activity to post to: clear state directly.
                billingClient = null;
                productDetailsCache.clear();
                productTypeMap.clear();
                pendingTypeResolutionPurchases.clear();
                pendingSubDeliveries.clear();
                pendingPurchaseProductId = "";
                isConnecting = false;
            }
        } catch (Exception e) {
            loge("shutdown() error", e);
        }
    }

    /**
     * Marks the receiver ready and sends every queued purchase in arrival order. Holding
     * purchaseDeliveryLock through both the snapshot and the sends makes a concurrent
     * deliverPurchaseToUnity wait, so no new purchase can be sent ahead of older queued ones. The
     * flag flips under the queue lock, so nothing can be queued after the snapshot and then be
     * left behind.
     */
    public void flushQueuedPurchases() {
        try {
            if (!runOnUiThread(() -> {
                try {
                    synchronized (purchaseDeliveryLock) {
                        List<String> toDeliver;
                        synchronized (queuedPurchases) {
                            isUnityReady = true;
                            toDeliver = new ArrayList<>(queuedPurchases);
                            queuedPurchases.clear();
                        }
                        for (String transactionJSON : toDeliver) {
                            MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", transactionJSON);
                        }
                    }
                } catch (Exception e) {
                    loge("flushQueuedPurchases() error", e);
                }
            })) {
                loge("flushQueuedPurchases: failed to post to UI thread");
            }
        } catch (Exception e) {
            loge("flushQueuedPurchases() outer error", e);
        }
    }

    // ========================================================================
    // BillingClient connection
    // ========================================================================

    private void connectToPlayStore() {
        // Called on the main thread from initialize, the reconnect timer and onAppResumed. The
        // outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected, and both
        // clear isConnecting. If startConnection throws, the flag is reset and a backoff retry is
        // scheduled instead.
        try {
            if (billingClient == null || isShuttingDown) return;
            // Guard prevents a second startConnection while one is in progress.
            if (isConnecting) {
                logd("connectToPlayStore: skipping, connection already in progress");
                return;
            }
            isConnecting = true;
            billingClient.startConnection(this);
        } catch (Exception e) {
            isConnecting = false;
            loge("connectToPlayStore() error", e);
            scheduleReconnect();
        }
    }

    /**
     * On failure, only the first attempt logs a warning, and a backoff retry is scheduled. On
     * success the backoff state is reset, owned purchases and the billing country are queried, and
     * then queued fetches and finishes are replayed. Queued fetches run launchFetchQueries right
     * here, so their product types are in productTypeMap before the purchase-query callbacks,
     * which arrive later, look them up.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Posted to the UI thread to serialize with onBillingServiceDisconnected() and
        // the reconnect Runnable.
        runOnUiThread(() -> {
            try {
                isConnecting = false;
                if (isShuttingDown) return;

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (reconnectAttempts == 0) {
                        logw("BillingClient setup failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                    }
                    scheduleReconnect();
                    return;
                }

                logd("BillingClient connected");
                reconnectAttempts = 0;
                isDormant = false;

                queryExistingPurchases();
                queryBillingCountry();

                // Drain fetch requests queued before client was ready
                List<String> queued;
                synchronized (pendingFetchRequests) {
                    queued = new ArrayList<>(pendingFetchRequests);
                    pendingFetchRequests.clear();
                }
                if (!queued.isEmpty()) {
                    logd("onBillingSetupFinished: draining " + queued.size() + " pending fetch requests");
                }
                for (String req : queued) {
                    // A queued request that cannot be parsed is answered with gen 0, because its
                    // gen value could not be read.
                    ParsedFetchRequest parsed = parseFetchRequest(req);
                    if (parsed != null) { launchFetchQueries(parsed); }
                    else { sendFetchFailure("Queued fetch request JSON parse error", 0); }
                }

                // Drain finish requests queued before client was ready.
                List<PendingFinish> queuedFinish;
                synchronized (pendingFinishRequests) {
                    queuedFinish = new ArrayList<>(pendingFinishRequests);
                    pendingFinishRequests.clear();
                }
                if (!queuedFinish.isEmpty()) {
                    logd("onBillingSetupFinished: draining " + queuedFinish.size() + " pending finish requests");
                    for (PendingFinish pf : queuedFinish) {
                        // Each queued finish is replayed as attempt 0, so if the connection drops
                        // again before it runs, finishTransactionInternal queues it again instead
                        // of failing it.
                        finishTransactionInternal(pf.purchaseToken, pf.isConsumable, 0);
                    }
                }
            } catch (Exception e) {
                loge("onBillingSetupFinished() error", e);
                scheduleReconnect();
            }
        });
    }

    /**
     * isConnecting is cleared here so the scheduled reconnect can call startConnection again. Only
     * the first disconnect in a backoff series is logged.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // UI thread posted to serialize with onBillingSetupFinished callback.
        runOnUiThread(() -> {
            try {
                isConnecting = false;
                if (isShuttingDown) return;
                if (reconnectAttempts == 0) logd("BillingClient disconnected, scheduling reconnect");
                scheduleReconnect();
            } catch (Exception e) {
                loge("onBillingServiceDisconnected() error", e);
            }
        });
    }

    // Exponential backoff reconnect; after RECONNECT_MAX_ATTEMPTS goes dormant until onAppResumed.
    private void scheduleReconnect() {
        // Only one reconnect timer is kept; any earlier one is cancelled before the new one is
        // posted. The delay comes from the attempt count before it is incremented, and once the
        // count reaches RECONNECT_MAX_ATTEMPTS no timer is posted at all.
        if (isShuttingDown) return;
        try {
            if (reconnectAttempts >= RECONNECT_MAX_ATTEMPTS) {
                logw("Reconnect limit reached (" + RECONNECT_MAX_ATTEMPTS + "), going dormant until next app foreground");
                isDormant = true;
                return;
            }

            if (pendingReconnect != null) {
                mainHandler.removeCallbacks(pendingReconnect);
            }

            // With 0 prior attempts the delay is 1000ms, with 3 it is 8000ms, and with 7 the
            // shifted value of 128000ms is capped to 120000ms. Bounding the shift at 15 keeps 1L
            // << n far from overflow.
            long delay = Math.min(RECONNECT_BASE_MS * (1L << Math.min(reconnectAttempts, 15)), RECONNECT_MAX_MS);
            reconnectAttempts++;

            // Log only the first retry and every 5th.
            if (reconnectAttempts == 1 || reconnectAttempts % 5 == 0) {
                logd("Scheduling reconnect in " + delay + "ms (attempt " + reconnectAttempts + ")");
            }

            // isShuttingDown check inside delayed Runnable handles the
            // shutdown-during-delay race.
            pendingReconnect = () -> {
                // The field is cleared before reconnecting, so a scheduleReconnect triggered from
                // within connectToPlayStore stores its own timer instead of removing one that has
                // already run.
                pendingReconnect = null;
                if (!isShuttingDown) connectToPlayStore();
            };
            mainHandler.postDelayed(pendingReconnect, delay);
        } catch (Exception e) {
            loge("scheduleReconnect() error", e);
        }
    }

    /**
     * When the client is already connected, a resume only refreshes the storefront country.
     * Otherwise it resets the backoff and leaves dormancy, cancels any waiting timer and connects
     * at once. If a connection is already in progress, connectToPlayStore skips it.
     */
    public void onAppResumed() {
        runOnUiThread(() -> {
            if (isShuttingDown) return;
            // If already connected, refresh country code.
            if (billingClient != null && billingClient.isReady()) {
                queryBillingCountry();
                return;
            }
            // Cancel any scheduled reconnect and connect immediately.
            logd("App resumed — retrying connection immediately");
            isDormant = false;
            reconnectAttempts = 0;
            if (pendingReconnect != null) {
                mainHandler.removeCallbacks(pendingReconnect);
                pendingReconnect = null;
            }
            connectToPlayStore();
        });
    }

    /**
     * Queries the billing country via getBillingConfigAsync and forwards it to Unity
     * as "StorefrontCountry".
     */
    private void queryBillingCountry() {
        // The country code is sent under "StorefrontCountry" wrapped in double quotes, so the
        // payload is a JSON string literal. A failed response or an empty code is only logged, and
        // no message is sent. Throwable rather than Exception is caught, so linkage errors from
        // the library are logged instead of escaping.
        try {
            if (billingClient == null || !billingClient.isReady() || isShuttingDown) return;

            GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
            billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
                @Override
                public void onBillingConfigResponse(BillingResult result, BillingConfig billingConfig) {
                    runOnUiThread(() -> {
                        try {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                                    || billingConfig == null) {
                                logd("getBillingConfigAsync failed: "
                                        + result.getResponseCode() + " " + result.getDebugMessage());
                                return;
                            }
                            String countryCode = billingConfig.getCountryCode();
                            if (countryCode == null || countryCode.isEmpty()) {
                                logd("Billing country: empty or null from config");
                                return;
                            }
                            MIDBillingBridge.sendToUnity(receiverName, "StorefrontCountry", "\"" + countryCode + "\"");
                        } catch (Throwable t) {
                            loge("getBillingConfigAsync callback error", t);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            loge("queryBillingCountry() error (may be unsupported Billing Library version)", t);
        }
    }

    // ========================================================================
    // Product queries
    // ========================================================================

    public void fetchProducts(String operationJSON) {
        // May be called from any thread. When the client is not ready, the raw JSON is queued for
        // onBillingSetupFinished to drain. When it is ready, the request is parsed on the calling
        // thread and the queries are posted to the main thread. Each failure path sends
        // ProductsFetchFailed, carrying the request's gen when it was parsed and 0 otherwise.
        try {
            if (isShuttingDown) { logw("fetchProducts: shutting down"); return; }
            // Readiness check and enqueue happen atomically under the pendingFetchRequests lock.
            synchronized (pendingFetchRequests) {
                if (billingClient == null || !billingClient.isReady()) {
                    if (pendingFetchRequests.size() >= MAX_PENDING_FETCH_REQUESTS) {
                        loge("pendingFetchRequests overflow cap=" + MAX_PENDING_FETCH_REQUESTS
                                + ", dropping oldest");
                        pendingFetchRequests.remove(0);
                    }
                    logd("fetchProducts: BillingClient not ready, queuing for when connected");
                    pendingFetchRequests.add(operationJSON);
                    return;
                }
            }
            ParsedFetchRequest parsed = parseFetchRequest(operationJSON);
            if (parsed == null) { sendFetchFailure("fetchProducts: JSON parse error", 0); return; }
            if (!runOnUiThread(() -> launchFetchQueries(parsed))) {
                sendFetchFailure("fetchProducts: failed to post to UI thread", parsed.gen);
            }
        } catch (Throwable t) {
            loge("fetchProducts() error", t);
            sendFetchFailure("fetchProducts error: " + t.getMessage(), 0);
        }
    }

    /**
     * The parsed form of one fetch request. gen is echoed back in every reply so the caller can
     * match replies to requests. typeEntries records every id with its type, and the two lists
     * split the ids into INAPP and SUBS queries.
     */
    private static class ParsedFetchRequest {
        int gen;
        final List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
        final List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
        final Map<String, Integer> typeEntries = new HashMap<>();
    }

    /**
     * For example, {"gen":7,"ids":["a","b"],"types":[1,2]} gives inapp [a], subs [b], typeEntries
     * {a:1, b:2} and gen 7. Without "types", every id gets type 0 and is queried as INAPP. A
     * missing "ids" array or a non-integer type throws, and the whole request becomes null. A
     * repeated id keeps the last type in typeEntries, but it is added to a query list each time.
     */
    private ParsedFetchRequest parseFetchRequest(String operationJSON) {
        try {
            // Schema: {"gen":<int>,"ids":[...],"types":[...]}
            // Type 2 is queried as a subscription, everything else as INAPP.
            JSONObject json = new JSONObject(operationJSON);

            JSONArray arr = json.getJSONArray("ids");
            JSONArray types = json.optJSONArray("types");
            ParsedFetchRequest out = new ParsedFetchRequest();
            out.gen = json.optInt("gen", 0);
            // Length contract: types must be either absent or exactly as long as ids.
            if (types != null && types.length() != arr.length()) {
                logw("parseFetchRequest: types.length (" + types.length() + ") != ids.length (" + arr.length() + "), rejecting");
                return null;
            }

            for (int i = 0; i < arr.length(); i++) {
                String pid = arr.getString(i);
                int type = types != null ? types.getInt(i) : 0;
                out.typeEntries.put(pid, type);

                if (type == 2) {
                    out.subsProducts.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid).setProductType(BillingClient.ProductType.SUBS).build());
                } else {
                    out.inappProducts.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid).setProductType(BillingClient.ProductType.INAPP).build());
                }
            }
            return out;
        } catch (Throwable t) {
            loge("parseFetchRequest() error", t);
            return null;
        }
    }

    /**
     * Runs on the main thread. Types are recorded before anything else, so deferred purchases can
     * be processed even if the client has since disconnected. Then one query per non-empty product
     * list is started, and the query callbacks share counters and a result list so that
     * handleFetchQueryResult sends exactly one combined reply.
     */
    private void launchFetchQueries(ParsedFetchRequest parsed) {
        try {
            if (isShuttingDown) return;
            // Types are merged even if the query later fails. A later request that names the same
            // id overwrites its type.
            productTypeMap.putAll(parsed.typeEntries);

            // Resolve purchases that were waiting for their product type.
            if (!pendingTypeResolutionPurchases.isEmpty()) {
                logd("launchFetchQueries: checking " + pendingTypeResolutionPurchases.size() + " deferred type-resolution purchases");
                Iterator<Purchase> it = pendingTypeResolutionPurchases.iterator();
                while (it.hasNext()) {
                    Purchase purchase = it.next();
                    String pid = extractProductIdFromPurchase(purchase);
                    Integer pt = productTypeMap.get(pid);
                    if (pt != null) {
                        // Each resolved purchase goes through the normal path, so it may be
                        // delivered, queued for the receiver or held for subscription coalescing,
                        // and it is then removed through the iterator.
                        processPurchase(purchase, pt);
                        it.remove();
                    }
                }
                if (!pendingTypeResolutionPurchases.isEmpty()) {
                    // Remaining entries can be resolved by later fetch chunks.
                    logd("launchFetchQueries: " + pendingTypeResolutionPurchases.size()
                            + " purchases still pending type resolution (awaiting subsequent fetch chunks)");
                }
            }

            // Counts one query per non-empty list; for example, 3 INAPP ids and 0 SUBS ids give 1
            // query, and ids of both kinds give 2.
            int totalQueries = (parsed.inappProducts.isEmpty() ? 0 : 1) + (parsed.subsProducts.isEmpty() ? 0 : 1);
            logd("fetchProducts: launching " + parsed.inappProducts.size() + " INAPP + " + parsed.subsProducts.size() + " SUBS products in " + totalQueries + " queries");

            if (totalQueries == 0) {
                logd("fetchProducts: no products to query, sending empty result");
                // Include gen in empty-result response.
                String emptyResult = "{\"items\":[],\"gen\":" + parsed.gen + "}";
                // This empty reply has no "hadErrors" field, unlike the reply built by
                // sendFetchResultsToUnity.
                MIDBillingBridge.sendToUnity(receiverName, "ProductsFetched", emptyResult);
                return;
            }

            if (billingClient == null || !billingClient.isReady()) {
                logw("launchFetchQueries: BillingClient not ready, sending failure");
                sendFetchFailure("BillingClient not ready during fetch", parsed.gen);
                return;
            }

            List<ProductDetails> allProductDetails = new ArrayList<>();
            // Starts at the number of queries launched. Each callback decrements it once, and the
            // callback that brings it to zero sends the combined reply.
            AtomicInteger pendingQueries = new AtomicInteger(totalQueries);
            AtomicBoolean anyQueryFailed = new AtomicBoolean(false);
            // Ensures the results are sent only once per fetch.
            AtomicBoolean fetchFinished = new AtomicBoolean(false);
            final int gen = parsed.gen;

            if (!parsed.inappProducts.isEmpty()) {
                QueryProductDetailsParams qp = QueryProductDetailsParams.newBuilder()
                        .setProductList(parsed.inappProducts).build();
                logd("fetchProducts: calling queryProductDetailsAsync for " + parsed.inappProducts.size()
                        + " INAPP products");
                billingClient.queryProductDetailsAsync(qp, (result, productDetailsResult) -> {
                    runOnUiThread(() -> {
                        handleFetchQueryResult(result, productDetailsResult,
                                allProductDetails, pendingQueries, anyQueryFailed,
                                fetchFinished, gen, "INAPP");
                    });
                });
            }

            if (!parsed.subsProducts.isEmpty()) {
                QueryProductDetailsParams qp = QueryProductDetailsParams.newBuilder()
                        .setProductList(parsed.subsProducts).build();
                logd("fetchProducts: calling queryProductDetailsAsync for " + parsed.subsProducts.size()
                        + " SUBS products");
                billingClient.queryProductDetailsAsync(qp, (result, productDetailsResult) -> {
                    runOnUiThread(() -> {
                        handleFetchQueryResult(result, productDetailsResult,
                                allProductDetails, pendingQueries, anyQueryFailed,
                                fetchFinished, gen, "SUBS");
                    });
                });
            }
        } catch (Throwable t) {
            loge("launchFetchQueries() error", t);
            sendFetchFailure("fetchProducts error: " + t.getMessage(), parsed.gen);
        }
    }

    /**
     * Shared callback body for the INAPP and SUBS product detail queries; the last
     * query to complete sends the combined results.
     */
    private void handleFetchQueryResult(BillingResult result,
                                        QueryProductDetailsResult productDetailsResult,
                                        List<ProductDetails> allProductDetails,
                                        AtomicInteger pendingQueries,
                                        AtomicBoolean anyQueryFailed,
                                        AtomicBoolean fetchFinished,
                                        int gen,
                                        String queryType) {
        // With two queries, suppose INAPP fails and SUBS returns 3 products: the second callback
        // to arrive brings the counter to 0 and sends 3 items with hadErrors true. If both fail,
        // the list is empty and ProductsFetchFailed is sent instead. During shutdown the callback
        // only decrements, so no reply is sent.
        try {
            logd("handleFetchQueryResult " + queryType + " callback received code=" + result.getResponseCode());
            if (isShuttingDown) {
                logw("handleFetchQueryResult " + queryType + ": shutting down, ignoring");
                pendingQueries.decrementAndGet();
                return;
            }
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logw("queryProductDetailsAsync " + queryType + " failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                anyQueryFailed.set(true);
            } else {
                // A null result object or null list counts as zero products rather than as a
                // failure, so hadErrors stays as it was.
                List<ProductDetails> details = productDetailsResult != null
                        ? productDetailsResult.getProductDetailsList() : null;
                if (details == null) details = new ArrayList<>();
                logd("handleFetchQueryResult " + queryType + ": got " + details.size() + " products");
                // Diagnostic: log the product ids the store could not return details for.
                if (productDetailsResult != null) {
                    try {
                        List<UnfetchedProduct> unfetched =
                                productDetailsResult.getUnfetchedProductList();
                        if (unfetched != null && !unfetched.isEmpty()) {
                            for (UnfetchedProduct u : unfetched) {
                                String pid = "?";
                                try { pid = u.getProductId(); } catch (Throwable ignored) {}
                                int statusCode = -1;
                                try { statusCode = u.getStatusCode(); } catch (Throwable ignored) {}
                                logw("queryProductDetailsAsync " + queryType + ": unfetched pid=" + pid + " status=" + statusCode);
                            }
                        }
                    } catch (Throwable ignored) {
                        // Diagnostic-only; never escalate a read failure to fetch-level error.
                    }
                }
                // Each product is cached for later purchases and also added to this fetch's
                // combined list, under the list's monitor because both callbacks write to it.
                synchronized (allProductDetails) {
                    // Cache entries accumulate as each query arrives.
                    for (ProductDetails pd : details) {
                        productDetailsCache.put(pd.getProductId(), pd);
                        allProductDetails.add(pd);
                    }
                }
            }
            // Finalization on last query; the CAS guard prevents a double send.
            if (pendingQueries.decrementAndGet() <= 0 && fetchFinished.compareAndSet(false, true)) {
                sendFetchResultsToUnity(allProductDetails, anyQueryFailed.get(), gen);
            }
        } catch (Throwable t) {
            loge("handleFetchQueryResult " + queryType + " error", t);
            // If this callback throws, it still counts itself done. When it is the last one,
            // whatever products were gathered are sent with hadErrors forced to true.
            if (pendingQueries.decrementAndGet() <= 0 && fetchFinished.compareAndSet(false, true)) {
                // Send any partial results collected so far.
                sendFetchResultsToUnity(allProductDetails, true, gen);
            }
        }
    }

    /**
     * The normal payload is {"error": reason, "gen": gen}. If building it throws, the bare reason
     * text is sent without a gen.
     */
    private void sendFetchFailure(String reason, int gen) {
        try {
            // Wrap in JSON {"error", "gen"}.
            JSONObject errObj = new JSONObject();
            errObj.put("error", reason);
            errObj.put("gen", gen);
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetchFailed", errObj.toString());
        } catch (Exception e) {
            // Last resort: send raw string if JSONObject construction fails
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetchFailed", reason);
        }
    }

    /**
     * Builds one item per product from a snapshot of the shared list. If the list is empty and no
     * query failed, an empty items array is still sent as ProductsFetched. Any exception while
     * building turns into ProductsFetchFailed with the same gen.
     */
    private void sendFetchResultsToUnity(List<ProductDetails> allProductDetails, boolean anyQueryFailed, int gen) {
        try {
            List<ProductDetails> snapshot;
            synchronized (allProductDetails) {
                snapshot = new ArrayList<>(allProductDetails);
            }
            logd("sendFetchResultsToUnity: " + snapshot.size() + " products, anyFailed=" + anyQueryFailed);

            if (snapshot.isEmpty() && anyQueryFailed) {
                logw("sendFetchResultsToUnity: all queries failed, sending ProductsFetchFailed");
                sendFetchFailure("All product queries failed", gen);
                return;
            }

            JSONArray itemsArray = new JSONArray();
            for (ProductDetails pd : snapshot) {
                JSONObject itemJSON = new JSONObject();
                itemJSON.put("ProductId", pd.getProductId());
                itemJSON.put("LocalizedTitle", pd.getTitle());
                itemJSON.put("LocalizedDescription", pd.getDescription());

                String priceStr = "";
                String currency = "";
                long priceMicros = 0L;
                long preorderMs = 0L;
                boolean isPreorder = false;
                int installCommitment = 0;
                int installSubsequent = 0;

                // One-time products take their price from the one-time offer. Subscriptions have
                // no such offer and fall into the else branch. A product with neither keeps the
                // empty price string and 0.
                ProductDetails.OneTimePurchaseOfferDetails oneTime = pd.getOneTimePurchaseOfferDetails();
                if (oneTime != null) {
                    priceStr = oneTime.getFormattedPrice();
                    currency = oneTime.getPriceCurrencyCode();
                    priceMicros = oneTime.getPriceAmountMicros();
                    // Preorder fields are read in isolation; failures leave them at false/0.
                    try {
                        ProductDetails.OneTimePurchaseOfferDetails.PreorderDetails pre = oneTime.getPreorderDetails();
                        if (pre != null) {
                            isPreorder = true;
                            preorderMs = pre.getPreorderReleaseTimeMillis();
                        }
                    } catch (Throwable tPreorder) {
                        // Preorder fields default to false/0L; pricing block above already succeeded.
                    }
                } else {
                    // The display price is the last pricing phase of the first offer. For phases
                    // [free trial, 0.99 intro, 4.99 recurring], the price shown is 4.99.
                    // Installment counts also come from that first offer.
                    List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
                    if (offers != null && !offers.isEmpty()) {
                        // Count base plans (offer_id == null); warn when more than one exists,
                        // since only the first offer is used for display pricing.
                        int basePlanCount = 0;
                        for (ProductDetails.SubscriptionOfferDetails o : offers) {
                            if (o.getOfferId() == null) basePlanCount++;
                        }
                        if (basePlanCount > 1) {
                            logw("sendFetchResults: " + pd.getProductId() + " has " + basePlanCount
                                    + " base plans — display pricing uses offers.get(0), may be incorrect");
                        }
                        // Use first offer as display price.
                        ProductDetails.SubscriptionOfferDetails firstOffer = offers.get(0);
                        ProductDetails.PricingPhases pp = firstOffer.getPricingPhases();
                        List<ProductDetails.PricingPhase> phases = pp != null
                                ? pp.getPricingPhaseList()
                                : Collections.emptyList();
                        if (phases != null && !phases.isEmpty()) {
                            // Use the last (recurring) phase.
                            ProductDetails.PricingPhase lastPhase = phases.get(phases.size() - 1);
                            priceStr = lastPhase.getFormattedPrice();
                            currency = lastPhase.getPriceCurrencyCode();
                            priceMicros = lastPhase.getPriceAmountMicros();
                        }
                        // Installment counts are read in isolation; failures leave them at 0.
                        try {
                            ProductDetails.InstallmentPlanDetails install = firstOffer.getInstallmentPlanDetails();
                            if (install != null) {
                                try {
                                    installCommitment = install.getInstallmentPlanCommitmentPaymentsCount();
                                } catch (Throwable tCommit) {
                                    installCommitment = 0;
                                }
                                try {
                                    installSubsequent = install.getSubsequentInstallmentPlanCommitmentPaymentsCount();
                                } catch (Throwable tSub) {
                                    installSubsequent = 0;
                                }
                            }
                        } catch (Throwable tInstall) {
                            installCommitment = 0;
                            installSubsequent = 0;
                        }
                    }
                }
                itemJSON.put("LocalizedPriceString", priceStr);
                itemJSON.put("IsoCurrencyCode", currency);
                // Micros are divided by one million, so 1990000 becomes 1.99. A product with no
                // price data reports 0.0.
                itemJSON.put("LocalizedPrice", priceMicros / 1_000_000.0);
                Integer typeVal = productTypeMap.get(pd.getProductId());
                // Products whose id was never given a type default to 1, and every item is marked
                // available to purchase.
                itemJSON.put("ProductType", typeVal != null ? typeVal : 1);
                itemJSON.put("AvailableToPurchase", true);
                // Pre-order and installment metadata.
                itemJSON.put("IsPreorder", isPreorder);
                itemJSON.put("PreorderReleaseTimeMs", preorderMs);
                itemJSON.put("InstallmentCommitmentPaymentsCount", installCommitment);
                itemJSON.put("InstallmentSubsequentCommitmentPaymentsCount", installSubsequent);
                itemsArray.put(itemJSON);
            }

            JSONObject resultJSON = new JSONObject();
            resultJSON.put("items", itemsArray);
            // True when at least one query failed, so the receiver can tell a partial list from a
            // complete one.
            resultJSON.put("hadErrors", anyQueryFailed);
            // gen is echoed back to the caller.
            resultJSON.put("gen", gen);

            logd("sendFetchResultsToUnity: sending ProductsFetched with " + itemsArray.length() + " items, hadErrors=" + anyQueryFailed);
            MIDBillingBridge.sendToUnity(receiverName, "ProductsFetched", resultJSON.toString());
        } catch (Throwable t) {
            loge("sendFetchResultsToUnity() error", t);
            sendFetchFailure("sendFetchResults error: " + t.getMessage(), gen);
        }
    }

    // ========================================================================
    // Purchase flow
    // ========================================================================

    public void purchase(String productId, int quantity, String subscriptionOfferId) {
        // May be called from any thread. Failures are reported as PurchaseFailed with a numeric
        // code: 0 for general errors, 1 when cancelled or the activity is unusable, 2 for unknown
        // or unavailable products, 5 when the client is not ready, or whatever mapBillingError
        // produces.
        if (isShuttingDown) {
            sendPurchaseFailure(productId, 0, "purchase: shutting down");
            return;
        }
        if (!runOnUiThread(() -> purchaseImpl(productId, quantity, subscriptionOfferId))) {
            sendPurchaseFailure(productId, 0, "purchase: failed to post to UI thread");
        }
    }

    /**
     * Checks readiness and then the activity, then launches from cached details when it has them.
     * Otherwise it queries the single product on demand, but only when a prior fetch recorded its
     * type, which decides SUBS (type 2) or INAPP. The query callback caches the first result under
     * its own id and launches from it.
     */
    private void purchaseImpl(String productId, int quantity, String requestedSubscriptionOfferId) {
        try {
            if (!isReady("purchase")) {
                sendPurchaseFailure(productId, 5, "BillingClient not ready");
                return;
            }

            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                sendPurchaseFailure(productId, 1, "Activity is null, finishing, or destroyed");
                return;
            }

            ProductDetails productDetails = productDetailsCache.get(productId);
            if (productDetails != null) {
                launchPurchaseFlow(productId, quantity, productDetails, requestedSubscriptionOfferId);
                return;
            }

            // on-demand fetch if product not in cache
            if (billingClient == null || !billingClient.isReady()) {
                sendPurchaseFailure(productId, 2, "Product not cached and BillingClient not ready (offline?)");
                return;
            }

            logd("purchaseImpl: product " + productId + " not in cache, attempting on-demand fetch");

            Integer pidTypeVal = productTypeMap.get(productId);
            if (pidTypeVal == null) {
                // Product type not yet known from a fetch; log the map size for diagnosis.
                logw("purchaseImpl: product type unknown for " + productId + " (productTypeMap has " + productTypeMap.size() + " entries)");
                sendPurchaseFailure(productId, 2, "Store data not loaded yet — please try again in a moment.");
                return;
            }
            String productType = pidTypeVal == 2 ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId).setProductType(productType).build()))
                    .build();

            billingClient.queryProductDetailsAsync(params, (fetchResult, fetchDetails) -> {
                runOnUiThread(() -> {
                    try {
                        if (fetchResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && fetchDetails != null) {
                            List<ProductDetails> fetched = fetchDetails.getProductDetailsList();
                            if (fetched != null && !fetched.isEmpty()) {
                                ProductDetails fetchedDetails = fetched.get(0);
                                productDetailsCache.put(fetchedDetails.getProductId(), fetchedDetails);
                                logd("purchaseImpl: on-demand fetch succeeded for " + productId);
                                launchPurchaseFlow(productId, quantity, fetchedDetails, requestedSubscriptionOfferId);
                                return;
                            }
                        }
                        sendPurchaseFailure(productId, 2,
                                "Product not found after on-demand fetch (code=" + fetchResult.getResponseCode() + ")");
                    } catch (Exception e) {
                        loge("purchaseImpl on-demand fetch callback error", e);
                        sendPurchaseFailure(productId, 0, "on-demand fetch error: " + e.getMessage());
                    }
                });
            });
        } catch (Exception e) {
            loge("purchaseImpl() error", e);
            sendPurchaseFailure(productId, 0, "purchase error: " + e.getMessage());
        }
    }

    /**
     * Builds a single-product flow. Subscriptions get an offer token picked by a case-insensitive
     * match on the requested offer id, or else by the default order; one-time products get none.
     * Account and profile ids are attached from setCustomReceiptData. A successful launch only
     * means the purchase screen opened; the outcome arrives in onPurchasesUpdated.
     */
    private void launchPurchaseFlow(String productId, int quantity, ProductDetails productDetails, String requestedSubscriptionOfferId) {
        try {
            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);

            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails selectedOffer = null;

                if (requestedSubscriptionOfferId != null && !requestedSubscriptionOfferId.isEmpty()) {
                    for (ProductDetails.SubscriptionOfferDetails candidate : subscriptionOfferDetailsList) {
                        if (requestedSubscriptionOfferId.equalsIgnoreCase(candidate.getOfferId())) {
                            selectedOffer = candidate;
                            break;
                        }
                    }
                    if (selectedOffer == null) {
                        logw("purchase: requested subscriptionOfferId '" + requestedSubscriptionOfferId + "' not found for " + productId + ", using default selection");
                    }
                }

                if (selectedOffer == null) {
                    // Default selection: first offer with an offer id, then a base plan, then the first entry.
                    ProductDetails.SubscriptionOfferDetails prefixedOffer = null;
                    ProductDetails.SubscriptionOfferDetails basePlanOffer = null;
                    int basePlanCount = 0;
                    // Each base plan overwrites basePlanOffer, so with several base plans and no
                    // offer id, the last one in the list is chosen. For [base A, "intro", base B],
                    // "intro" wins; for [base A, base B], B is chosen.
                    for (ProductDetails.SubscriptionOfferDetails candidate : subscriptionOfferDetailsList) {
                        if (candidate.getOfferId() == null) {
                            basePlanOffer = candidate;
                            basePlanCount++;
                        } else if (prefixedOffer == null) {
                            prefixedOffer = candidate;
                        }
                    }
                    // Surface multi-plan ambiguity when caller passed no explicit offerId.
                    if (basePlanCount > 1) {
                        logw("purchase: " + productId + " has " + basePlanCount
                                + " base plans — only one is supported. Selection may not match displayed price.");
                    }
                    selectedOffer = prefixedOffer != null ? prefixedOffer
                                                          : (basePlanOffer != null ? basePlanOffer : subscriptionOfferDetailsList.get(0));
                }

                String offerToken = selectedOffer.getOfferToken();
                if (offerToken != null) {
                    productDetailsParamsBuilder.setOfferToken(offerToken);
                } else {
                    logw("purchase: offerToken is null for subscription " + productId);
                }
                // Diagnostic: requested offerId vs. the selected offer.
                logd("subOffer req=" + (requestedSubscriptionOfferId != null ? requestedSubscriptionOfferId : "")
                        + " got=" + (selectedOffer.getOfferId() != null ? selectedOffer.getOfferId() : "base"));
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(productDetailsParamsBuilder.build());

            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);

            // Attach obfuscatedAccountId (player id) and obfuscatedProfileId when set.
            // A missing player id is logged as an error but the purchase still proceeds.
            if (pendingPlayerId == null || pendingPlayerId.isEmpty()) {
                loge("purchase: CONTRACT VIOLATION — pendingPlayerId empty for pid=" + productId
                        + " (PurchaseManager init order broken?). Proceeding without accountId anchor.");
                if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                    flowParamsBuilder.setObfuscatedProfileId(pendingProfileId);
                }
            } else {
                flowParamsBuilder.setObfuscatedAccountId(pendingPlayerId);
                if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                    flowParamsBuilder.setObfuscatedProfileId(pendingProfileId);
                    logd("purchase: ids accountId=" + pendingPlayerId + " profileId=" + pendingProfileId);
                } else {
                    logd("purchase: ids accountId=" + pendingPlayerId + " profileId=<empty>");
                }
            }

            // On success the product id becomes the in-flight product for onPurchasesUpdated. On
            // failure the code is mapped, and the sub response code, when non-zero, is added to
            // the message.
            BillingResult result = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                int subCode = getSubResponseCode(result);
                sendPurchaseFailure(productId, mapBillingError(result),
                        "launchBillingFlow failed: " + result.getResponseCode()
                        + (subCode != 0 ? " sub=" + subCode : "")
                        + " " + result.getDebugMessage());
            } else {
                pendingPurchaseProductId = productId;
            }
        } catch (Exception e) {
            loge("launchPurchaseFlow() error", e);
            sendPurchaseFailure(productId, 0, "launchPurchaseFlow error: " + e.getMessage());
        }
    }

    // ========================================================================
    // PurchasesUpdatedListener
    // ========================================================================

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // OK with purchases: known one-time types are processed in list order; type-2 purchases
        // are deduplicated per product and processed after the loop, in HashMap order; unknown
        // types wait for a fetch. OK without purchases turns an in-flight flow into
        // PurchaseDeferred. A cancellation or error reports PurchaseFailed for the first
        // purchase's product, or for the in-flight product when there is none. Either way the
        // in-flight id is cleared.
        runOnUiThread(() -> {
        try {
            if (isShuttingDown) return;
            int code = result.getResponseCode();
            logd("onPurchasesUpdated: code=" + code + " purchases=" + (purchases != null ? purchases.size() : "null"));

            if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                // Subscriptions are deduplicated per productId: the entry with the larger
                // purchaseTime wins; ties favor the later entry in the list.
                HashMap<String, Purchase> winnerSubsByPid = null;
                // Set when the in-flight product appears in this callback; the in-flight
                // product id is cleared after the loop.
                boolean anyPendingInList = false;
                for (Purchase p : purchases) {
                    String pid = extractProductIdFromPurchase(p);
                    Integer type = productTypeMap.get(pid);
                    // extractProductIdFromPurchase returns "" rather than null when it has no
                    // product, so this equals call cannot fail on a missing id. The in-flight id
                    // is cleared only if its product is in this callback, so an unrelated update
                    // leaves a running flow tracked.
                    if (!pendingPurchaseProductId.isEmpty() && pid.equals(pendingPurchaseProductId)) {
                        anyPendingInList = true;
                    }
                    if (type != null && type == 2) {
                        if (winnerSubsByPid == null) winnerSubsByPid = new HashMap<>();
                        Purchase existing = winnerSubsByPid.get(pid);
                        // Using >= lets an equal time replace the stored entry, so for two
                        // purchases of one product at time 100, the later one in the list wins.
                        // Times 100 and 200 keep the 200 purchase.
                        if (existing == null || p.getPurchaseTime() >= existing.getPurchaseTime()) {
                            winnerSubsByPid.put(pid, p);
                            if (existing != null) {
                                logw("onPurchasesUpdated: sub dedup pid=" + pid
                                    + " dropping orderId=" + existing.getOrderId() + " (time="
                                    + existing.getPurchaseTime() + ")"
                                    + " keeping orderId=" + p.getOrderId() + " (time="
                                    + p.getPurchaseTime() + ")");
                            }
                        } else {
                            logw("onPurchasesUpdated: sub dedup pid=" + pid
                                + " dropping older orderId=" + p.getOrderId()
                                + " (time=" + p.getPurchaseTime() + ")"
                                + " keeping orderId=" + existing.getOrderId()
                                + " (time=" + existing.getPurchaseTime() + ")");
                        }
                        continue;
                    }
                    if (type != null) {
                        processPurchase(p, type);
                        continue;
                    }
                    // Type unknown: defer until fetchProducts supplies it.
                    if (pendingTypeResolutionPurchases.size() >= MAX_PENDING_TYPE_RESOLUTION) {
                        loge("pendingTypeResolution overflow cap=" + MAX_PENDING_TYPE_RESOLUTION
                                + ", dropping pid=" + extractProductIdFromPurchase(pendingTypeResolutionPurchases.get(0)));
                        pendingTypeResolutionPurchases.remove(0);
                    }
                    pendingTypeResolutionPurchases.add(p);
                    logd("onPurchasesUpdated: deferring pid=" + pid + " (type unknown, waiting for fetchProducts)");
                }
                // Process only the dedup winners for subscriptions.
                if (winnerSubsByPid != null) {
                    for (Purchase winner : winnerSubsByPid.values()) {
                        processPurchase(winner, 2);
                    }
                }
                if (anyPendingInList) {
                    pendingPurchaseProductId = "";
                }
            } else if (code == BillingClient.BillingResponseCode.OK) {
                // OK with no purchases: if a purchase flow is in flight, report it as deferred;
                // otherwise ignore.
                if (!pendingPurchaseProductId.isEmpty()) {
                    logd("onPurchasesUpdated: OK with no purchases — treating as deferred result for in-flight pid=" + pendingPurchaseProductId);
                    try {
                        // The deferred message names the in-flight product with an empty
                        // transactionId, because no Purchase object exists to read an order id
                        // from.
                        JSONObject transaction = new JSONObject();
                        transaction.put("productId", pendingPurchaseProductId);
                        transaction.put("transactionId", "");
                        synchronized (purchaseDeliveryLock) {
                            MIDBillingBridge.sendToUnity(receiverName, "PurchaseDeferred", transaction.toString());
                        }
                    } catch (Exception e) {
                        loge("onPurchasesUpdated OK-empty deferred emit error", e);
                    }
                    pendingPurchaseProductId = "";
                } else {
                    logd("onPurchasesUpdated: OK with no purchases and no in-flight flow — ignoring");
                }
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                String pid = extractProductId(purchases);
                // Cancellation always reports code 1, no matter what mapBillingError would give
                // for the sub code.
                sendPurchaseFailure(pid.isEmpty() ? pendingPurchaseProductId : pid, 1, "User cancelled");
                pendingPurchaseProductId = "";
            } else {
                String pid = extractProductId(purchases);
                String pidForFailure = pid.isEmpty() ? pendingPurchaseProductId : pid;
                int subCode = getSubResponseCode(result);
                sendPurchaseFailure(pidForFailure, mapBillingError(result),
                        "Purchase update error: " + code + (subCode != 0 ? " sub=" + subCode : "") + " " + result.getDebugMessage());
                // Clear the in-flight pid so later callbacks can't emit Deferred for a failed flow.
                pendingPurchaseProductId = "";
            }
        } catch (Exception e) {
            loge("onPurchasesUpdated() error", e);
        }
        });
    }

    // ========================================================================
    // Subscription plan change (upgrade/downgrade/re-subscribe)
    // ========================================================================

    /**
     * Launch a replace-subscription flow.
     *
     * @param oldProductId      Identifier of the subscription being replaced.
     * @param oldPurchaseToken  Purchase token of the current active subscription.
     * @param newProductId      Identifier of the new subscription to switch to.
     * @param offerId           Optional subscriptionOfferId; empty = default selection.
     * @param replacementMode   Replacement mode constant passed to the billing library.
     */
    public void changeSubscription(String oldProductId, String oldPurchaseToken,
                                    String newProductId, String offerId, int replacementMode) {
        // Rejects an empty old token before posting, and replaces a null old product id or offer
        // id with "", so the impl can call isEmpty safely. newProductId is passed through
        // unchanged.
        if (isShuttingDown) {
            sendPurchaseFailure(newProductId, 0, "changeSubscription: shutting down");
            return;
        }
        if (oldPurchaseToken == null || oldPurchaseToken.isEmpty()) {
            // Explicit empty-token guard.
            sendPurchaseFailure(newProductId, 0, "changeSubscription: empty oldPurchaseToken");
            return;
        }
        final String finalOldProductId   = oldProductId != null ? oldProductId : "";
        final String finalOfferId        = offerId != null ? offerId : "";
        if (!runOnUiThread(() -> changeSubscriptionImpl(
                finalOldProductId, oldPurchaseToken, newProductId,
                finalOfferId, replacementMode))) {
            sendPurchaseFailure(newProductId, 0, "changeSubscription: failed to post to UI thread");
        }
    }

    /**
     * Unlike purchaseImpl, this always queries on demand as SUBS and never needs a prior fetch.
     * Marking the new product as type 2 first means the eventual onPurchasesUpdated result goes
     * through subscription dedup and coalescing.
     */
    private void changeSubscriptionImpl(String oldProductId, String oldPurchaseToken,
                                         String newProductId, String offerId, int replacementMode) {
        try {
            if (!isReady("changeSubscription")) {
                sendPurchaseFailure(newProductId, 5, "BillingClient not ready");
                return;
            }
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                sendPurchaseFailure(newProductId, 1, "Activity is null, finishing, or destroyed");
                return;
            }
            productTypeMap.put(newProductId, 2); // Subs - required by onPurchasesUpdated routing

            ProductDetails productDetails = productDetailsCache.get(newProductId);
            if (productDetails != null) {
                launchChangeSubscriptionFlow(oldProductId, oldPurchaseToken, newProductId, productDetails, offerId, replacementMode);
                return;
            }

            // on-demand fetch if new product not in cache
            logd("changeSubscriptionImpl: " + newProductId + " not in cache, attempting on-demand fetch");
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(newProductId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()))
                    .build();

            billingClient.queryProductDetailsAsync(params, (fetchResult, fetchDetails) ->
                    runOnUiThread(() -> {
                        try {
                            if (fetchResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && fetchDetails != null) {
                                List<ProductDetails> fetched = fetchDetails.getProductDetailsList();
                                if (fetched != null && !fetched.isEmpty()) {
                                    ProductDetails fetchedDetails = fetched.get(0);
                                    productDetailsCache.put(fetchedDetails.getProductId(), fetchedDetails);
                                    launchChangeSubscriptionFlow(oldProductId, oldPurchaseToken, newProductId, fetchedDetails, offerId, replacementMode);
                                    return;
                                }
                            }
                            sendPurchaseFailure(newProductId, 2,
                                    "changeSubscription: product not found after on-demand fetch (code="
                                    + fetchResult.getResponseCode() + ")");
                        } catch (Exception e) {
                            loge("changeSubscriptionImpl on-demand fetch callback error", e);
                            sendPurchaseFailure(newProductId, 0, "changeSubscription fetch error: " + e.getMessage());
                        }
                    }));
        } catch (Exception e) {
            loge("changeSubscriptionImpl() error", e);
            sendPurchaseFailure(newProductId, 0, "changeSubscription error: " + e.getMessage());
        }
    }

    /**
     * Fails with code 2 when the new product has no subscription offers. The offer is picked in
     * the same order as launchPurchaseFlow, where the last base plan wins among several. The old
     * token always goes in SubscriptionUpdateParams, and the old product id and mode go in
     * product-level replacement params when the library accepts them.
     */
    private void launchChangeSubscriptionFlow(String oldProductId, String oldPurchaseToken,
                                               String newProductId, ProductDetails newDetails,
                                               String offerId, int replacementMode) {
        try {
            // Resolve offer — same selection order as launchPurchaseFlow.
            List<ProductDetails.SubscriptionOfferDetails> offers = newDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                sendPurchaseFailure(newProductId, 2, "changeSubscription: new product has no subscription offers");
                return;
            }

            ProductDetails.SubscriptionOfferDetails selectedOffer = null;
            if (!offerId.isEmpty()) {
                for (ProductDetails.SubscriptionOfferDetails o : offers) {
                    if (offerId.equalsIgnoreCase(o.getOfferId())) {
                        selectedOffer = o;
                        break;
                    }
                }
            }
            if (selectedOffer == null) {
                // Default: first offer with an offer id, then a base plan, then the first entry.
                ProductDetails.SubscriptionOfferDetails prefixed = null;
                ProductDetails.SubscriptionOfferDetails basePlan = null;
                for (ProductDetails.SubscriptionOfferDetails o : offers) {
                    if (o.getOfferId() == null) {
                        basePlan = o;
                    } else if (prefixed == null) {
                        prefixed = o;
                    }
                }
                selectedOffer = prefixed != null ? prefixed
                        : (basePlan != null ? basePlan : offers.get(0));
            }

            BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(newDetails);
            String offerToken = selectedOffer.getOfferToken();
            // Replacement mode 6 is launched without an offer token.
            if (offerToken != null && replacementMode != 6) {
                productDetailsParamsBuilder.setOfferToken(offerToken);
            }
            // Product-level replacement params; if unavailable, SubscriptionUpdateParams below still applies.
            try {
                // Throwable is caught so that a library lacking this builder leaves the flow with
                // only SubscriptionUpdateParams, instead of failing the whole replacement.
                productDetailsParamsBuilder.setSubscriptionProductReplacementParams(
                    BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                        .setOldProductId(oldProductId)
                        .setReplacementMode(replacementMode)
                        .build());
            } catch (Throwable ignored) {
                logw("changeSubscription: product-level replacement params unavailable, relying on SubscriptionUpdateParams");
            }
            BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.build();

            BillingFlowParams.SubscriptionUpdateParams subUpdateParams =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .build();

            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                    .setSubscriptionUpdateParams(subUpdateParams);

            // Same account/profile id wiring as launchPurchaseFlow.
            if (pendingPlayerId == null || pendingPlayerId.isEmpty()) {
                loge("changeSubscription: CONTRACT VIOLATION — pendingPlayerId empty for pid="
                        + newProductId + " (PurchaseManager init order broken?). Proceeding without accountId anchor.");
                if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                    flowParamsBuilder.setObfuscatedProfileId(pendingProfileId);
                }
            } else {
                flowParamsBuilder.setObfuscatedAccountId(pendingPlayerId);
                if (pendingProfileId != null && !pendingProfileId.isEmpty()) {
                    flowParamsBuilder.setObfuscatedProfileId(pendingProfileId);
                }
            }

            logd("changeSubscription: oldPid=" + oldProductId + " newPid=" + newProductId
                + " replMode=" + replacementMode
                + " offer=" + (selectedOffer.getOfferId() != null ? selectedOffer.getOfferId() : "base"));

            // The result only says whether the screen opened. On success the new product becomes
            // the in-flight id, so a later cancel or error from onPurchasesUpdated names it.
            BillingResult result = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                int subCode = getSubResponseCode(result);
                sendPurchaseFailure(newProductId, mapBillingError(result),
                        "changeSubscription launchBillingFlow failed: " + result.getResponseCode()
                        + (subCode != 0 ? " sub=" + subCode : "")
                        + " " + result.getDebugMessage());
            } else {
                // Track the new pid as the in-flight purchase.
                pendingPurchaseProductId = newProductId;
            }
        } catch (Exception e) {
            loge("launchChangeSubscriptionFlow() error", e);
            sendPurchaseFailure(newProductId, 0, "launchChangeSubscriptionFlow error: " + e.getMessage());
        }
    }

    // ========================================================================
    // Finish transaction
    // ========================================================================

    public void finishTransaction(String purchaseToken, boolean consume) {
        // May be called from any thread. A null or empty token is answered at once with a failed
        // TransactionFinished (a null token is reported as ""), and a failed post is answered the
        // same way. Otherwise the work starts as attempt 0 on the main thread.
        try {
            if (purchaseToken == null || purchaseToken.isEmpty()) {
                logw("finishTransaction: empty purchase token");
                sendFinishResult(purchaseToken, false);
                return;
            }
            if (!runOnUiThread(() -> finishTransactionInternal(purchaseToken, consume, 0))) {
                sendFinishResult(purchaseToken, false);
            }
        } catch (Exception e) {
            loge("finishTransaction() error", e);
            sendFinishResult(purchaseToken, false);
        }
    }

    /**
     * Consumes the purchase when consume is true and acknowledges it otherwise. The callback is
     * handed to handleFinishResult on the main thread. If the client is not ready, only attempt 0
     * is queued; a retry that finds the client disconnected is reported as failed at once, because
     * nothing would replay it.
     */
    private void finishTransactionInternal(String purchaseToken, boolean consume, int attempt) {
        if (isShuttingDown) { logw("finishTransactionInternal: shutting down"); return; }
        if (billingClient == null || !billingClient.isReady()) {
            // Not yet ready: first attempts are queued for the drain in
            // onBillingSetupFinished; retry attempts fail immediately.
            if (attempt == 0) {
                synchronized (pendingFinishRequests) {
                    // On overflow the oldest request is dropped and reported as failed.
                    if (pendingFinishRequests.size() >= MAX_PENDING_FINISH_REQUESTS) {
                        // Overflow example: with 20 finishes queued, a 21st evicts the oldest,
                        // reports it as failed, and is then added, so the queue stays at 20.
                        PendingFinish dropped = pendingFinishRequests.remove(0);
                        loge("pendingFinishRequests overflow cap=" + MAX_PENDING_FINISH_REQUESTS
                                + ", dropping tokenLen=" + (dropped.purchaseToken != null ? dropped.purchaseToken.length() : 0));
                        sendFinishResult(dropped.purchaseToken, false);
                    }
                    pendingFinishRequests.add(new PendingFinish(purchaseToken, consume));
                }
                logd("finishTransaction: not ready, queued tokenLen=" + purchaseToken.length());
            } else {
                logw("finishTransaction: disconnected during retry attempt=" + attempt);
                sendFinishResult(purchaseToken, false);
            }
            return;
        }

        // Once-guard: only the first callback is handled.
        AtomicBoolean resultEmitted = new AtomicBoolean(false);

        if (consume) {
            ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(cp, (res, tok) -> runOnUiThread(() -> {
                if (!resultEmitted.compareAndSet(false, true)) {
                    return;
                }
                handleFinishResult(res, purchaseToken, consume, attempt);
            }));
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build();
            billingClient.acknowledgePurchase(params, result -> runOnUiThread(() -> {
                if (!resultEmitted.compareAndSet(false, true)) {
                    return;
                }
                handleFinishResult(result, purchaseToken, consume, attempt);
            }));
        }
    }

    /**
     * OK reports success. A transient code below the retry limit is tried again after a delay. Any
     * other code, or a transient one at attempt 3, reports failure. Retries go through
     * finishTransactionInternal, so a disconnect between attempts also ends in failure.
     */
    private void handleFinishResult(BillingResult result, String purchaseToken, boolean consume, int attempt) {
        try {
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK) {
                logd("finishTransaction OK: tokenLen=" + purchaseToken.length() + " attempt=" + attempt);
                sendFinishResult(purchaseToken, true);
                return;
            }

            // NETWORK_ERROR at attempt 0 retries after 2000ms as attempt 1, then after 4000ms and
            // 8000ms. At attempt 3 the limit is reached and the next transient code is reported as
            // a failure. A non-transient code such as ITEM_NOT_OWNED fails right away.
            if (attempt < FINISH_MAX_RETRIES && isTransientError(code)) {
                // 2s/4s/8s exponential backoff.
                long delay = (1L << attempt) * 2000L;
                logw("finishTransaction transient error code=" + code + " attempt=" + attempt + " retrying in " + delay + "ms");
                mainHandler.postDelayed(() -> {
                    if (!isShuttingDown) finishTransactionInternal(purchaseToken, consume, attempt + 1);
                }, delay);
                return;
            }

            logw("finishTransaction FAILED: code=" + code + " msg=" + result.getDebugMessage() + " attempt=" + attempt + " tokenLen=" + purchaseToken.length());
            sendFinishResult(purchaseToken, false);
        } catch (Exception e) {
            loge("handleFinishResult exception", e);
            sendFinishResult(purchaseToken, false);
        }
    }

    /**
     * A linear scan over the four transient codes; any code not listed, including OK, returns
     * false.
     */
    private boolean isTransientError(int code) {
        for (int c : FINISH_RETRY_TRANSIENT) {
            if (c == code) return true;
        }
        return false;
    }

    // ========================================================================
    // Restore transactions
    // ========================================================================

    public void restoreTransactions() {
        // RestoreInitiated only says whether the owned-purchase query was started. Restored
        // purchases arrive later as ordinary PurchaseSucceeded, PurchaseDeferred or
        // PurchaseSuspended messages through processPurchase. Each of the three paths (started,
        // failed on the main thread, or failed to post) sends exactly one RestoreInitiated.
        if (!runOnUiThread(() -> {
            try {
                // Not ready answers through the catch below, so Unity always hears RestoreInitiated.
                if (!isReady("restoreTransactions")) throw new IllegalStateException("BillingClient not ready");
                queryExistingPurchases();
                try {
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("success", true);
                    resultJSON.put("error", "");
                    MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", resultJSON.toString());
                } catch (Exception e) {
                    loge("restoreTransactions result error", e);
                }
            } catch (Exception e) {
                loge("restoreTransactions() error", e);
                try {
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("success", false);
                    resultJSON.put("error", e.getMessage());
                    MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", resultJSON.toString());
                } catch (Exception e2) {
                    loge("restoreTransactions error result error", e2);
                }
            }
        })) {
            try {
                JSONObject resultJSON = new JSONObject();
                resultJSON.put("success", false);
                resultJSON.put("error", "Failed to post to UI thread");
                MIDBillingBridge.sendToUnity(receiverName, "RestoreInitiated", resultJSON.toString());
            } catch (Exception e) {
                loge("restoreTransactions fallback error", e);
            }
        }
    }

    // ========================================================================
    // Misc
    // ========================================================================

    public void setCustomReceiptData(String profileId, String guid) {
        // Nulls become "", so the launch methods read empty strings rather than null. Both this
        // and purchase post to the main thread, so a purchase requested after this call from the
        // same thread runs after the ids are stored. While shutting down, the ids are silently not
        // stored.
        String cleanProfileId = profileId == null ? "" : profileId;
        String cleanGuid      = guid == null ? "" : guid;
        runOnUiThread(() -> {
            pendingProfileId = cleanProfileId;
            pendingPlayerId  = cleanGuid;
        });
    }

    /**
     * Asks the billing library to show transactional in-app messages over the current activity.
     * Only SUBSCRIPTION_STATUS_UPDATED reaches the receiver, as "SubscriptionStatusUpdated" with
     * the purchase token in quotes. A failed submission, no action needed, or an unreadable code
     * (kept as -1) is only logged.
     */
    public void showSubscriptionMessages() {
        runOnUiThread(() -> {
            try {
                if (!isReady("showSubscriptionMessages")) return;
                Activity currentActivity = activity;
                if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                    logw("showSubscriptionMessages: activity invalid, skipping");
                    return;
                }

                InAppMessageParams params = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
                BillingResult result = billingClient.showInAppMessages(currentActivity,
                        params,
                        messageResult -> runOnUiThread(() -> {
                            try {
                                int responseCode = -1;
                                try {
                                    responseCode = messageResult.getResponseCode();
                                } catch (Throwable ignored) {}
                                if (responseCode == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                                    logd("showInAppMessages: no action needed");
                                } else if (responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                                    String purchaseToken = "";
                                    try {
                                        purchaseToken = messageResult.getPurchaseToken();
                                    } catch (Throwable ignored) {}
                                    if (purchaseToken == null) purchaseToken = "";
                                    logd("showInAppMessages: subscription status updated tokenLen=" + purchaseToken.length());
                                    MIDBillingBridge.sendToUnity(receiverName, "SubscriptionStatusUpdated", "\"" + purchaseToken + "\"");
                                } else {
                                    logd("showInAppMessages: unrecognised response code=" + responseCode);
                                }
                            } catch (Throwable t) {
                                loge("showInAppMessages callback error", t);
                            }
                        })
                );
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logw("showInAppMessages submit failed: code=" + result.getResponseCode() + " " + result.getDebugMessage());
                }
            } catch (Throwable t) {
                loge("showSubscriptionMessages() error", t);
            }
        });
    }

    // ========================================================================
    // Query existing purchases (restore)
    // ========================================================================

    private void queryExistingPurchases() {
        // Runs on connect and on restore. The SUBS query is started only from the INAPP callback,
        // so the two callbacks never overlap. Owned one-time purchases with a known type are
        // processed; the rest wait in pendingTypeResolutionPurchases until a fetch supplies their
        // type.
        try {
            if (billingClient == null || !billingClient.isReady()) return;
            // INAPP and SUBS are queried separately; the SUBS query starts from the INAPP callback.
            logd("queryExistingPurchases: launching INAPP query (SUBS will follow)");
            QueryPurchasesParams inappParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(inappParams, (result, purchases) -> runOnUiThread(() -> {
                try {
                    logd("queryExistingPurchases INAPP: code=" + result.getResponseCode() + " count=" + (purchases != null ? purchases.size() : 0));
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase p : purchases) {
                            String pid = extractProductIdFromPurchase(p);
                            Integer type = productTypeMap.get(pid);
                            if (type != null) {
                                processPurchase(p, type);
                            } else {
                                if (pendingTypeResolutionPurchases.size() >= MAX_PENDING_TYPE_RESOLUTION) {
                                    loge("pendingTypeResolution overflow cap=" + MAX_PENDING_TYPE_RESOLUTION
                                            + ", dropping pid=" + extractProductIdFromPurchase(pendingTypeResolutionPurchases.get(0)));
                                    pendingTypeResolutionPurchases.remove(0);
                                }
                                pendingTypeResolutionPurchases.add(p);
                                logd("queryExistingPurchases: deferring INAPP pid=" + pid + " (type unknown, waiting for fetchProducts)");
                            }
                        }
                    }
                } catch (Exception e) {
                    loge("queryPurchasesAsync INAPP callback error", e);
                }
                // SUBS query always runs, even if the INAPP query failed.
                queryExistingSubscriptions();
            }));
        } catch (Exception e) {
            loge("queryExistingPurchases() error", e);
        }
    }

    /**
     * Every owned subscription is processed as type 2, whatever productTypeMap holds. Several
     * purchases of one product are narrowed to the newest by the coalesce window, unless the delay
     * is 0, in which case each one is delivered.
     */
    private void queryExistingSubscriptions() {
        try {
            if (billingClient == null || !billingClient.isReady()) return;
            logd("queryExistingSubscriptions: launching SUBS query");
            QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(subsParams, (result, purchases) -> runOnUiThread(() -> {
                try {
                    logd("queryExistingSubscriptions SUBS: code=" + result.getResponseCode() + " count=" + (purchases != null ? purchases.size() : 0));
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase p : purchases) {
                            // Coalescing per productId happens in processPurchase.
                            processPurchase(p, 2);
                        }
                    }
                } catch (Exception e) {
                    loge("queryPurchasesAsync SUBS callback error", e);
                }
            }));
        } catch (Exception e) {
            loge("queryExistingSubscriptions() error", e);
        }
    }

    // ========================================================================
    // Purchase processing helpers
    // ========================================================================

    private void processPurchase(Purchase purchase, int productType) {
        // Routes by state: a suspended subscription sends PurchaseSuspended with its purchase
        // token, PENDING sends PurchaseDeferred with its order id, and PURCHASED builds a
        // transaction, coalescing subscriptions and delivering everything else at once. Other
        // states are dropped. Nothing is acknowledged or consumed here, because that happens only
        // through finishTransaction.
        try {
            if (purchase == null) return;
            int state = purchase.getPurchaseState();
            logd("processPurchase: pid=" + extractProductIdFromPurchase(purchase)
                    + " state=" + state + " orderId=" + purchase.getOrderId()
                    + " tokenLen=" + (purchase.getPurchaseToken() != null ? purchase.getPurchaseToken().length() : 0));

            // Suspended subscriptions are reported separately from other states.
            // A failing isSuspended() read falls back to false.
            boolean suspended = false;
            try {
                suspended = purchase.isSuspended();
            } catch (Throwable ignored) {}
            // The suspended check only applies to type 2, so a suspended purchase of another type
            // goes on to the state checks.
            if (suspended && productType == 2) {
                String pidSuspended = extractProductIdFromPurchase(purchase);
                logw("processPurchase: suspended sub pid=" + pidSuspended + " orderId=" + purchase.getOrderId());
                try {
                    JSONObject txJSON = new JSONObject();
                    txJSON.put("productId", pidSuspended);
                    txJSON.put("transactionId", purchase.getPurchaseToken() != null ? purchase.getPurchaseToken() : "");
                    synchronized (purchaseDeliveryLock) {
                        MIDBillingBridge.sendToUnity(receiverName, "PurchaseSuspended", txJSON.toString());
                    }
                } catch (Exception e) {
                    loge("processPurchase suspended emit error", e);
                }
                return;
            }

            if (state == Purchase.PurchaseState.PENDING) {
                String pid = extractProductIdFromPurchase(purchase);
                try {
                    JSONObject txJSON = new JSONObject();
                    txJSON.put("productId", pid);
                    txJSON.put("transactionId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
                    synchronized (purchaseDeliveryLock) {
                        MIDBillingBridge.sendToUnity(receiverName, "PurchaseDeferred", txJSON.toString());
                    }
                } catch (Exception e) {
                    loge("processPurchase deferred error", e);
                }
            } else if (state == Purchase.PurchaseState.PURCHASED) {
                String transactionJSON = buildTransactionJSON(purchase, productType);
                if (transactionJSON == null) {
                    sendPurchaseFailure(extractProductIdFromPurchase(purchase), 0, "buildTransactionJSON failed");
                    return;
                }

                // Subscriptions are held for the coalesce window so that a newer purchase of the
                // same productId replaces an older one; INAPP is delivered immediately.
                String pid = extractProductIdFromPurchase(purchase);
                // With a 1000ms delay: A (time 100) is held; B (time 200) arrives within the
                // window, cancels A, and is delivered 1000ms after B arrived. C (time 50) arriving
                // after that is dropped. An equal time replaces the held one.
                if (productType == 2 && m_subCoalesceDelayMs > 0) {
                    long purchaseTimeMs = purchase.getPurchaseTime();
                    PendingSubDelivery existing = pendingSubDeliveries.get(pid);
                    // An older purchase than the one already held is dropped.
                    if (existing != null && purchaseTimeMs < existing.purchaseTimeMs) {
                        logw("processPurchase: sub coalesce dropping older pid=" + pid
                            + " time=" + purchaseTimeMs + " heldTime=" + existing.purchaseTimeMs
                            + " orderId=" + purchase.getOrderId());
                        return;
                    }
                    if (existing != null) {
                        mainHandler.removeCallbacks(existing.runnable);
                        pendingSubDeliveries.remove(pid);
                        logw("processPurchase: sub coalesce replacing pid=" + pid
                            + " heldTime=" + existing.purchaseTimeMs
                            + " newTime=" + purchaseTimeMs + " orderId=" + purchase.getOrderId());
                    }
                    // The task removes its own entry before delivering, so a later shutdown does
                    // not flush a purchase that was already sent.
                    Runnable scheduled = () -> {
                        if (isShuttingDown) return;
                        pendingSubDeliveries.remove(pid);
                        deliverPurchaseToUnity(transactionJSON);
                    };
                    pendingSubDeliveries.put(pid, new PendingSubDelivery(transactionJSON, scheduled, purchaseTimeMs));
                    mainHandler.postDelayed(scheduled, m_subCoalesceDelayMs);
                } else {
                    deliverPurchaseToUnity(transactionJSON);
                }
            }
            // Other purchase states are ignored.
        } catch (Exception e) {
            loge("processPurchase() error", e);
        }
    }

    /**
     * Takes the locks in the same order as flushQueuedPurchases: purchaseDeliveryLock, then the
     * queue. With the receiver not ready, a 51st queued purchase evicts the oldest. The send
     * happens outside the queue lock but still inside the delivery lock.
     */
    private void deliverPurchaseToUnity(String transactionJSON) {
        // Purchases are queued until Unity is ready (see flushQueuedPurchases).
        synchronized (purchaseDeliveryLock) {
            boolean ready;
            synchronized (queuedPurchases) {
                ready = isUnityReady;
                if (!ready) {
                    if (queuedPurchases.size() >= MAX_QUEUED_PURCHASES) {
                        loge("queuedPurchases overflow cap=" + MAX_QUEUED_PURCHASES + ", dropping oldest");
                        queuedPurchases.remove(0);
                    }
                    queuedPurchases.add(transactionJSON);
                }
            }
            if (ready) {
                MIDBillingBridge.sendToUnity(receiverName, "PurchaseSucceeded", transactionJSON);
            }
        }
    }

    // ========================================================================
    // JSON builders
    // ========================================================================

    private String buildTransactionJSON(Purchase purchase, int productType) {
        // A negative productType is looked up in productTypeMap and defaults to 1. Uid is the
        // profile id when it is non-empty, and otherwise the account id, which may itself be "".
        // Null order id, token, original JSON and signature become "". Any exception returns null,
        // which processPurchase reports as PurchaseFailed with code 0.
        try {
            String productId = extractProductIdFromPurchase(purchase);

            // productType < 0 means unknown: look it up in productTypeMap, defaulting to 1 (INAPP).
            int effectiveType;
            if (productType >= 0) {
                effectiveType = productType;
            } else {
                Integer resolved = productTypeMap.get(productId);
                if (resolved != null) {
                    effectiveType = resolved;
                } else {
                    effectiveType = 1;
                }
            }

            // Uid prefers obfuscatedProfileId and falls back to obfuscatedAccountId.
            String uid = "";
            String accountId = "";
            String uidSource = "none";
            AccountIdentifiers accountIds = purchase.getAccountIdentifiers();
            if (accountIds != null) {
                String obfuscatedProfileId = accountIds.getObfuscatedProfileId();
                String obfuscatedAccountId = accountIds.getObfuscatedAccountId();
                if (obfuscatedAccountId != null) accountId = obfuscatedAccountId;
                if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                    uid = obfuscatedProfileId;
                    uidSource = "profile";
                } else if (obfuscatedAccountId != null) {
                    uidSource = "account-fallback";
                    uid = obfuscatedAccountId;
                }
            }

            // Pending subscription update info (target product and token); each read is isolated.
            String pendingUpdateProductId = "";
            String pendingUpdatePurchaseToken = "";
            try {
                // Only the first product of a pending update is reported, and each read is wrapped
                // separately so that one failing getter leaves the other field filled.
                Purchase.PendingPurchaseUpdate pending = purchase.getPendingPurchaseUpdate();
                if (pending != null) {
                    try {
                        List<String> pendingProds = pending.getProducts();
                        if (pendingProds != null && !pendingProds.isEmpty()) {
                            pendingUpdateProductId = pendingProds.get(0);
                        }
                    } catch (Throwable tProds) {}
                    try {
                        String pendingTok = pending.getPurchaseToken();
                        if (pendingTok != null) pendingUpdatePurchaseToken = pendingTok;
                    } catch (Throwable tTok) {}
                }
            } catch (Throwable tPending) {}

            String orderId = purchase.getOrderId();
            String purchaseToken = purchase.getPurchaseToken();
            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            int quantity = purchase.getQuantity();

            JSONObject tx = new JSONObject();
            tx.put("ProductId", productId);
            tx.put("TransactionId", orderId != null ? orderId : "");
            tx.put("PurchaseToken", purchaseToken != null ? purchaseToken : "");
            tx.put("Uid", uid);
            if (originalJson == null) {
                logw("buildTransactionJSON: originalJson is null for pid=" + productId);
            }
            if (signature == null) {
                logw("buildTransactionJSON: signature is null for pid=" + productId);
            }
            tx.put("ReceiptData0", originalJson != null ? originalJson : "");
            tx.put("ReceiptData1", signature != null ? signature : "");
            tx.put("Quantity", quantity);
            tx.put("ProductType", effectiveType);
            tx.put("PendingUpdateProductId", pendingUpdateProductId);
            tx.put("PendingUpdatePurchaseToken", pendingUpdatePurchaseToken);
            logd("buildTransactionJSON: pid=" + productId
                + " tid=" + (orderId != null ? orderId : "null")
                + " uid=" + uid + " uidSrc=" + uidSource
                + " accId=" + accountId
                + " rd0Len=" + (originalJson != null ? originalJson.length() : 0)
                + " rd1Len=" + (signature != null ? signature.length() : 0)
                + " q=" + quantity
                + " type=" + effectiveType
                + (pendingUpdateProductId.isEmpty() ? "" :
                    " pendUpdPid=" + pendingUpdateProductId
                    + " pendUpdTokenLen=" + pendingUpdatePurchaseToken.length()));
            return tx.toString();
        } catch (Exception e) {
            loge("buildTransactionJSON() error for pid=" + extractProductIdFromPurchase(purchase), e);
            return null;
        }
    }

    // ========================================================================
    // Shared helpers
    // ========================================================================

    private boolean isReady(String operation) {
        // Logs which operation was refused and why, then returns false while shutting down or when
        // the client is missing or not connected.
        if (isShuttingDown) { logw(operation + ": shutting down"); return false; }
        if (billingClient == null || !billingClient.isReady()) {
            logw(operation + ": BillingClient not ready");
            return false;
        }
        return true;
    }

    /**
     * Reports only the first product of a purchase. It returns "" when the product list is null or
     * empty or its read throws, so callers can use the result as a map key without checking for
     * null.
     */
    private String extractProductIdFromPurchase(Purchase purchase) {
        try {
            List<String> products = purchase.getProducts();
            if (products != null && !products.isEmpty()) return products.get(0);
        } catch (Exception e) {
            loge("extractProductIdFromPurchase error", e);
        }
        return "";
    }

    /**
     * Uses the first purchase in the list, and returns "" for a null or empty list, as in failure
     * callbacks that carry no purchases.
     */
    private String extractProductId(List<Purchase> purchases) {
        if (purchases != null && !purchases.isEmpty()) {
            return extractProductIdFromPurchase(purchases.get(0));
        }
        return "";
    }

    /**
     * The payload is {"productId", "error", "message"}, with a null product id sent as "" and a
     * null message sent as "Unknown error".
     */
    private void sendPurchaseFailure(String productId, int errorCode, String message) {
        try {
            JSONObject failJSON = new JSONObject();
            failJSON.put("productId", productId == null ? "" : productId);
            failJSON.put("error", errorCode);
            failJSON.put("message", message == null ? "Unknown error" : message);
            MIDBillingBridge.sendToUnity(receiverName, "PurchaseFailed", failJSON.toString());
        } catch (Exception e) {
            loge("sendPurchaseFailure error", e);
        }
    }

    /**
     * Despite its key name, transactionId carries the purchase token that was finished, not an
     * order id.
     */
    private void sendFinishResult(String purchaseToken, boolean success) {
        try {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("transactionId", purchaseToken == null ? "" : purchaseToken);
            resultJSON.put("success", success);
            MIDBillingBridge.sendToUnity(receiverName, "TransactionFinished", resultJSON.toString());
        } catch (Exception e) {
            loge("sendFinishResult error", e);
        }
    }

    /**
     * Returns 0 when the library lacks this accessor or it throws, and callers treat 0 as "no sub
     * code".
     */
    private static int getSubResponseCode(BillingResult result) {
        try {
            return result.getOnPurchasesUpdatedSubResponseCode();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * A sub response code of 1 yields 4 and 2 yields 3, overriding the main mapping. For example,
     * SERVICE_TIMEOUT with sub code 0 gives 5, while any main code with sub code 1 gives 4.
     */
    private int mapBillingError(BillingResult result) {
        // The sub response code, when set, overrides the mapping of the main response code.
        int mapped = mapBillingError(result.getResponseCode());
        int subCode = getSubResponseCode(result);
        if (subCode == 1) return 4;
        if (subCode == 2) return 3;
        return mapped;
    }

    /**
     * Connection and network problems give 5, unsupported features or billing give 3, an
     * unavailable item gives 2, a cancellation gives 1, and an already-owned item gives 6. Every
     * other code, including ERROR, DEVELOPER_ERROR and ITEM_NOT_OWNED, gives 0.
     */
    private int mapBillingError(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return 5;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return 3;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return 5;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return 1;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return 5;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return 3;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return 2;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return 6;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return 5;
            default:
                return 0;
        }
    }

    // ========================================================================
    // Inner types
    // ========================================================================

    private static final class PendingFinish {
        /**
         * A finish request waiting for the connection. isConsumable chooses consume or acknowledge
         * when onBillingSetupFinished replays it.
         */
        final String purchaseToken;
        final boolean isConsumable;
        PendingFinish(String purchaseToken, boolean isConsumable) {
            this.purchaseToken = purchaseToken;
            this.isConsumable = isConsumable;
        }
    }
}

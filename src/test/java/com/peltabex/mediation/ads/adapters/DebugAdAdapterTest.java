/*
 * Drives DebugAdAdapter through init, load and display, and checks what it writes to the FuseLog
 * buffer, where each entry is level, tag and message joined by commas. The load configuration sets
 * the delay before an outcome (load_delay_ms), a failure code and reason, and whether the ad is
 * rewarded. The tests advance the main looper's clock by hand to reach that delay.
 */
package com.peltabex.mediation.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltabex.mediation.log.FuseLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugAdAdapterTest {
    private final DebugAdAdapter adapter = new DebugAdAdapter();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The log buffer is static state, so it is emptied before each test to keep earlier
        // entries out of events().
        FuseLog.clearBuffer();
    }

    private static HashMap<String, String> config(String... pairs) {
        HashMap<String, String> config = new HashMap<>();
        // Reads the arguments as key, value pairs, so callers must pass an even count.
        for (int i = 0; i < pairs.length; i += 2) config.put(pairs[i], pairs[i + 1]);
        return config;
    }

    private static List<String> events() {
        List<String> events = Arrays.asList(FuseLog.getLogHistory());
        // Clearing the buffer after each read means every assertion sees only the entries since
        // the previous call.
        FuseLog.clearBuffer();
        return events;
    }

    @Test
    public void aRewardedLoadWaitsItsDelayAndDisplaysOnceInOrder() {
        adapter.loadAd(activity, config("load_delay_ms", "0"));
        // A load before init fails at once, without waiting for any delay.
        assertEquals(List.of("e,DebugAdAdapter,onAdFailedToLoad PROVIDER_ADAPTER_ERROR: DebugAdAdapter not initialized"), events());
        adapter.init(activity, config());
        adapter.loadAd(activity, config("load_delay_ms", "300", "isRewarded", "true"));
        // With a 300 ms delay the ad is not ready at 299 ms, and it becomes ready exactly 1 ms
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(adapter.isAdAvailable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(adapter.isAdAvailable());
        adapter.displayAd();
        // The second display finds no loaded ad and logs a display failure, so one load yields one
        // display.
        adapter.displayAd();
        // A rewarded ad logs onRewardedVideoCompleted between its completion and its close.
        assertEquals(List.of("v,DebugAdAdapter,onAdLoaded", "v,DebugAdAdapter,onAdDisplayed", "v,DebugAdAdapter,onAdCompleted",
                "v,DebugAdAdapter,onRewardedVideoCompleted", "v,DebugAdAdapter,onAdClosed", "e,DebugAdAdapter,onAdFailedToDisplay"), events());
    }

    @Test
    public void failCodesDelaysAndRewardsFromTheConfiguration() {
        adapter.init(activity, config());
        adapter.loadAd(activity, config("load_delay_ms", "10", "fail_code", "1", "fail_reason", "no fill"));
        adapter.loadAd(activity, config("load_delay_ms", "10", "fail_code", "x"));
        // A delay that cannot be parsed fails right away. That is why its entry comes first,
        // although it was loaded last.
        adapter.loadAd(activity, config("load_delay_ms", "soon"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // A fail_code of 1 becomes NO_FILL with the configured reason. A non-numeric code becomes
        // an adapter error that quotes the value and the NumberFormatException text.
        assertEquals(List.of("e,DebugAdAdapter,onAdFailedToLoad PROVIDER_ADAPTER_ERROR: Unable to parse load_delay_ms. String value: soon,"
                        + " Exception: For input string: \"soon\"",
                "e,DebugAdAdapter,onAdFailedToLoad NO_FILL: no fill",
                "e,DebugAdAdapter,onAdFailedToLoad PROVIDER_ADAPTER_ERROR: Unable to parse fail_code. String value: x, Exception: For input string: \"x\""),
                events());
        assertFalse(adapter.isAdAvailable());
        // An empty fail_code counts as no failure, and without isRewarded no reward entry is
        // logged.
        adapter.loadAd(activity, config("load_delay_ms", "0", "fail_code", ""));
        shadowOf(Looper.getMainLooper()).idle();
        adapter.displayAd();
        assertEquals(List.of("v,DebugAdAdapter,onAdLoaded", "v,DebugAdAdapter,onAdDisplayed", "v,DebugAdAdapter,onAdCompleted",
                "v,DebugAdAdapter,onAdClosed"), events());
    }
}

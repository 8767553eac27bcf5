/*
 * Robolectric tests drive HubbleWrapper's static entry points and check what reaches the
 * Unity-side callbacks. Each callback is a dynamic proxy that writes every call it receives into
 * calls as text. answered() first runs the main looper so that posted answers arrive, then returns
 * that list and clears it. setUp resets three private fields of the Hubble singleton by
 * reflection, so each test starts with no configuration, no session and no init report, whatever
 * an earlier test left behind. Each test then compares the recorded strings, in order, with the
 * expected ones.
 */
package com.velsavio.hubble.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.velsavio.hubbleandroidsdk.Hubble;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HubbleWrapperTest {
    /**
     * Shared by every proxy a test makes, in the order the calls arrive. An entry is the method
     * name, then Arrays.toString of the arguments when there are any, e.g. "processHubbleResponse
     * [2, 200]".
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Pairs of field name and reset value. The names must match Hubble's declared fields
        // exactly, or getDeclaredField throws and every test fails in setUp.
        Object[][] fresh = {{"configuration", null}, {"sessionId", null}, {"initReported", false}};
        for (Object[] value : fresh) {
            Field field = Hubble.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(Hubble.INSTANCE, value[1]);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T> T callback(Class<T> type) {
        // Every method returns null, so this only suits interfaces whose methods return void or an
        // object; a primitive return type would fail when null is unboxed.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            calls.add(m.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            return null;
        });
    }

    private List<String> answered() {
        // Runs what was posted to the main looper, so callbacks the wrapper delivers there are
        // recorded before the copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answered = new ArrayList<>(calls);
        // Clearing means the next call returns only what arrived after this one.
        calls.clear();
        return answered;
    }

    private void setupStandard() {
        HubbleWrapper.setupStandard(activity, callback(UnityHubbleCallback.class), "key", "hmac", "dev", "Game", 10);
    }

    @Test
    public void sessionsAndMatchesAreTimedAndReported() {
        setupStandard();
        HubbleWrapper.startSession("u1", "s1");
        // The first session after a standard setup reports the client init and the init event
        // before anything else.
        assertEquals(List.of("reportClientInitEvent", "reportInitEvent"), answered());
        HubbleWrapper.onMatchStart();
        // Moving the looper clock 2.5 s gives the match its length. The expected text ends in 2.5,
        // after an id of 36 hex digits and dashes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        HubbleWrapper.onMatchEnd();
        // The second end has no started match to close, so only one match event is expected.
        HubbleWrapper.onMatchEnd();
        List<String> match = answered();
        assertEquals(1, match.size());
        assertTrue(match.get(0), match.get(0).matches("reportMatchEvent \\[[-0-9a-f]{36}, 2, 2.5\\]"));
        // Starting s2 while s1 is open reports a session event, then onSessionChanged with the old
        // and the new id; endSession then reports its own session event.
        HubbleWrapper.startSession("u1", "s2");
        HubbleWrapper.endSession();
        assertEquals(List.of("reportSessionEvent [2]", "onSessionChanged [s1, s2]", "reportSessionEvent [0]"), answered());
    }

    @Test
    public void advancedSetupReportsMatchesButNoSessions() {
        // With advanced setup, of the four calls below only the match produces a callback: no init
        // and no session events.
        HubbleWrapper.setupAdvanced(activity, callback(UnityHubbleCallback.class), "key", "hmac", "dev", "Game", 10);
        HubbleWrapper.startSession("u1", "s1");
        HubbleWrapper.onMatchStart();
        HubbleWrapper.onMatchEnd();
        HubbleWrapper.endSession();
        List<String> reported = answered();
        assertEquals(1, reported.size());
        assertTrue(reported.get(0).startsWith("reportMatchEvent"));
    }

    @Test
    public void eventsAreCheckedAndAnswered() {
        UnityHubbleCallback callback = callback(UnityHubbleCallback.class);
        // This is sent before setup. Its refusal is discarded by the answered() below, together
        // with the init report from setup.
        HubbleWrapper.sendEvent(callback, 1, "start", "{}", "1", 100);
        setupStandard();
        answered();
        // Id 2 is a valid object and gets 200. Id 3 sends a JSON array and id 4 an empty version;
        // both get 400.
        HubbleWrapper.sendEvent(callback, 2, "start", "{\"level\":1}", "1", 100);
        HubbleWrapper.sendEvent(callback, 3, "start", "[1]", "1", 100);
        HubbleWrapper.sendEvent(callback, 4, "start", "{}", "", 100);
        // Raw-handler answers are JSON text that echoes the event and version. It adds queued on
        // success and error on failure.
        HubbleWrapper.sendEventWithRawHandler(callback, 5, "start", "{}", "2", 100);
        HubbleWrapper.sendEventWithRawHandler(callback, 6, "start", "oops", "2", 100);
        // With a null callback nothing is recorded, so the list holds answers for ids 2 to 6 only.
        HubbleWrapper.sendEvent(null, 7, "start", "{}", "1", 100);
        List<String> results = answered();
        assertEquals(List.of("processHubbleResponse [2, 200]", "processHubbleResponse [3, 400]", "processHubbleResponse [4, 400]"),
                results.subList(0, 3));
        // The queued number varies, so only its digits are matched.
        assertTrue(results.get(3).matches("processRawResponse \\[5, \\{\"event\":\"start\",\"version\":\"2\",\"queued\":\\d+\\}, 200\\]"));
        assertEquals("processRawResponse [6, {\"event\":\"start\",\"version\":\"2\",\"error\":\"Payload is not a JSON object\"}, 400]",
                results.get(4));
        assertEquals(5, results.size());
    }

    @Test
    public void anEventBeforeSetupIsRefused() {
        HubbleWrapper.sendEvent(callback(UnityHubbleCallback.class), 1, "start", "{}", "1", 100);
        // 412 is the answer to any event sent before setup.
        assertEquals(List.of("processHubbleResponse [1, 412]"), answered());
    }

    @Test
    public void serverContentIsFilteredByTypeAndNameForOneRequest() {
        UnityHubbleCallback callback = callback(UnityHubbleCallback.class);
        // Entries read type:name=value. Each delivery reports the request id, name, value and
        // type.
        Hubble.setServerContent(new String[] {"offer:daily=50", "offer:weekly=200", "config:theme=dark", "news:a=b"});
        // Before setup this request is refused with 412.
        HubbleWrapper.requestServerContentWithDataPayload(callback, 1, "content", "{}", "1");
        setupStandard();
        HubbleWrapper.addContentFilter("offer", "weekly");
        // An empty name selects every entry of type config.
        HubbleWrapper.addContentFilter("config", "");
        // Request 2 gets only the entries that match a filter, then its 200.
        HubbleWrapper.requestServerContentWithDataPayload(callback, 2, "content", "{}", "1");
        // Request 3 gets all four entries, so the filters applied to a single request.
        HubbleWrapper.requestServerContentWithDataPayload(callback, 3, "content", "{}", "1");
        assertEquals(List.of("reportClientInitEvent", "processHubbleResponse [1, 412]",
                "processDeliverable [2, weekly, 200, offer]", "processDeliverable [2, theme, dark, config]", "processHubbleResponse [2, 200]",
                "processDeliverable [3, daily, 50, offer]", "processDeliverable [3, weekly, 200, offer]",
                "processDeliverable [3, theme, dark, config]", "processDeliverable [3, a, b, news]", "processHubbleResponse [3, 200]"),
                answered());
    }

    @Test
    public void userIdsUniqueIdsAndLogLevels() {
        setupStandard();
        // Opening the session with the user id "pending" lets replacePendingUserId swap in the
        // real id.
        HubbleWrapper.startSession("pending", "s1");
        HubbleWrapper.replacePendingUserId("player-9");
        assertEquals("player-9", HubbleWrapper.getUserId());
        assertNotEquals(HubbleWrapper.generateUniqueIdentifier(), HubbleWrapper.generateUniqueIdentifier());
        HubbleWrapper.enableInternalLogs(true);
        HubbleWrapper.setLogLevel(3);
        HubbleWrapper.addEventNameToVipList("buy");
        // At level 3 this VIP event writes nothing under the Hubble tag.
        HubbleWrapper.sendEvent(null, 1, "buy", "{}", "1", 100);
        // Level 7 is rejected with an error log.
        HubbleWrapper.setLogLevel(7);
        HubbleWrapper.setLogLevel(1);
        // At level 1 the VIP event is logged as "event buy 1", with its version; the non-VIP event
        // 3 is not logged.
        HubbleWrapper.sendEvent(null, 2, "buy", "{}", "1", 100);
        HubbleWrapper.sendEvent(null, 3, "other", "{}", "1", 100);
        List<String> logs = new ArrayList<>();
        // Each entry becomes its priority followed by its message, so it can be compared with the
        // Log constants.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Hubble")) logs.add(item.type + " " + item.msg);
        assertEquals(List.of(Log.ERROR + " Invalid log level received: 7", Log.INFO + " event buy 1"), logs);
        // setUp does not reset logging, so it is switched off here.
        HubbleWrapper.enableInternalLogs(false);
    }

    @Test
    public void autofillReadsTheDeviceAndTheApp() {
        setupStandard();
        assertEquals(activity.getPackageName(), AutofillWrapper.bundleId());
        assertEquals("1.0", AutofillWrapper.clientGameVersion());
        assertEquals("1", AutofillWrapper.clientModuleVersion());
        assertEquals("android", AutofillWrapper.platform());
        assertEquals(Runtime.getRuntime().availableProcessors(), AutofillWrapper.deviceNrCores());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, AutofillWrapper.deviceDisplayWidth(), 0);
        assertEquals(java.util.TimeZone.getDefault().getID(), AutofillWrapper.timezone());
        // Discards the init report from setup, so the list below holds only autofill answers.
        answered();
        UnityAutofillCallback callback = callback(UnityAutofillCallback.class);
        AutofillWrapper.deviceIdAsync(callback, 1);
        AutofillWrapper.deviceIdAsync(callback, 2);
        // Turning limit-ad-tracking on must make advertisingTrackingEnabled answer false.
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        AutofillWrapper.advertisingTrackingEnabled(callback, 3);
        List<String> results = answered();
        // The two answers differ only in their trailing request id, so the device id is the same
        // on both calls.
        assertEquals(results.get(0).replace(", 1]", ""), results.get(1).replace(", 2]", ""));
        assertEquals("processAdvertisingTrackingEnabled [false, 3]", results.get(2));
    }
}

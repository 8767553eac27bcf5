/*
 * Tests FuseUnityDebug's calls from Unity. Its messages to Unity appear in the Robolectric log
 * under the UnitySendMessage tag as object.method(argument). Before each test, Dbg is named as the
 * debugger object and an ad configuration is set with providers 4 and 1 and zones zeta and alpha.
 * Setting that configuration reports each provider to the debugger.
 */
package com.peltabex.mediation.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.ads.adapters.DebugAdAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FuseUnityDebugTest {
    @Before
    public void setUp() throws Exception {
        FuseUnityDebug.SetUnityDebugger("Dbg");
        FuseDebug.setAdConfiguration("{\"providers\":{\"4\":\"Four\",\"1\":\"One\"},\"zones\":{\"zeta\":[4,1],\"alpha\":[]}}");
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Reads and then clears the captured log, so each call returns only the messages sent
        // since the previous call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) messages.add(item.msg);
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void providersZonesAndWaterfallsForUnity() {
        // The configuration set in setUp announced each provider once, sorted by id, although the
        // JSON lists 4 first.
        assertEquals(List.of("Dbg._AdapterWillInitialize({\"id\":1,\"name\":\"One\"})", "Dbg._AdapterWillInitialize({\"id\":4,\"name\":\"Four\"})"),
                messages());
        // Providers come back as id~name pairs joined by commas, in id order.
        assertEquals("1~One,4~Four", FuseUnityDebug.UpdateProviders());
        FuseUnityDebug.UpdateAdZones("Zones");
        // Zones go to the object named in the call rather than to Dbg, sorted by name.
        assertEquals(List.of("Zones._CB_AdZone(alpha)", "Zones._CB_AdZone(zeta)"), messages());
        assertEquals("4,1", FuseUnityDebug.GetWaterfallForZone("zeta"));
        // A zone with no providers gives an empty string.
        assertEquals("", FuseUnityDebug.GetWaterfallForZone("alpha"));
        FuseUnityDebug.OverrideZone("zeta", new int[] {1});
        // After OverrideZone, GetWaterfallForZone still answers with the configured 4,1.
        assertEquals("4,1", FuseUnityDebug.GetWaterfallForZone("zeta"));
        assertFalse(FuseUnityDebug.RunJsOnMraidView("alert(1)"));
    }

    @Test
    public void theVastSweepAndLoadedAdsReportToTheUnityDebugger() throws Exception {
        messages();
        FuseUnityDebug.StartVastCacheSweep();
        List<String> sweep = messages();
        // The sweep sends four messages, with the start first and the finish last. The third is
        // the status of provider 4, as GetVastCacheStatus returns it.
        assertEquals(4, sweep.size());
        assertEquals("Dbg._VastCacheSweepStarted()", sweep.get(0));
        assertEquals("Dbg._VastCacheSweepFinished({\"providers\":2,\"cachedAds\":0})", sweep.get(3));
        String status = FuseUnityDebug.GetVastCacheStatus("4");
        assertEquals(sweep.get(2), "Dbg._VastStatusReported(" + status + ")");
        // An id that is not numeric gives an empty status.
        assertEquals("", FuseUnityDebug.GetVastCacheStatus("four"));
        // A loaded ad reaches the debugger once for each zone holding its provider; a failed load never.
        FuseDebug.setAdConfiguration("{\"providers\":{\"3\":\"DebugAdAdapter\"},\"zones\":{\"zeta\":[4,3],\"alpha\":[],\"beta\":[3]}}");
        messages();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugAdAdapter adapter = new DebugAdAdapter();
        adapter.init(activity, new HashMap<>());
        HashMap<String, String> config = new HashMap<>(Map.of("load_delay_ms", "0", "fail_code", "1"));
        adapter.loadAd(activity, config);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), messages());
        config.remove("fail_code");
        adapter.loadAd(activity, config);
        shadowOf(Looper.getMainLooper()).idle();
        // Provider 3 sits in zeta and in beta, so its load is reported once for each, in the
        // configuration's zone order; alpha is skipped.
        assertEquals(List.of("Dbg._ProviderDidLoad(3,zeta)", "Dbg._ProviderDidLoad(3,beta)"), messages());
    }
}

package com.peltabex.mediation.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.peltabex.mediation.FuseDebug;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseUnityDebugTest {
    @Before
    public void setUp() throws Exception {
        FuseUnityDebug.SetUnityDebugger("Dbg");
        FuseDebug.setAdConfiguration("{\"providers\":{\"4\":\"Four\",\"1\":\"One\"},\"zones\":{\"zeta\":[4,1],\"alpha\":[]}}");
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) messages.add(item.msg);
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void providersZonesAndWaterfallsForUnity() {
        assertEquals(List.of("Dbg._AdapterWillInitialize({\"id\":1,\"name\":\"One\"})", "Dbg._AdapterWillInitialize({\"id\":4,\"name\":\"Four\"})"),
                messages());
        assertEquals("1~One,4~Four", FuseUnityDebug.UpdateProviders());
        FuseUnityDebug.UpdateAdZones("Zones");
        assertEquals(List.of("Zones._CB_AdZone(alpha)", "Zones._CB_AdZone(zeta)"), messages());
        assertEquals("4,1", FuseUnityDebug.GetWaterfallForZone("zeta"));
        assertEquals("", FuseUnityDebug.GetWaterfallForZone("alpha"));
        FuseUnityDebug.OverrideZone("zeta", new int[] {1});
        assertEquals("4,1", FuseUnityDebug.GetWaterfallForZone("zeta"));
        assertFalse(FuseUnityDebug.RunJsOnMraidView("alert(1)"));
    }

    @Test
    public void theVastSweepReportsToTheUnityDebugger() {
        messages();
        FuseUnityDebug.StartVastCacheSweep();
        List<String> sweep = messages();
        assertEquals(4, sweep.size());
        assertEquals("Dbg._VastCacheSweepStarted()", sweep.get(0));
        assertEquals("Dbg._VastCacheSweepFinished({\"providers\":2,\"cachedAds\":0})", sweep.get(3));
        String status = FuseUnityDebug.GetVastCacheStatus("4");
        assertEquals(sweep.get(2), "Dbg._VastStatusReported(" + status + ")");
        assertEquals("", FuseUnityDebug.GetVastCacheStatus("four"));
        new FuseUnityDebugCallbacks("Other").onProviderDidLoad("zeta", 4);
        assertEquals(List.of("Other._ProviderDidLoad(4,zeta)"), messages());
    }
}

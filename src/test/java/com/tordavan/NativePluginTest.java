/*
 * Covers two plugin classes under the tordavan packages: the NativePlugin in com.tordavan and the
 * one in com.tordavan.nativeplugin. setUp fixes the ActivityManager memory figures so getMemStats
 * can be checked slot by slot. The tests check clipboard round trips, locale selectors, the
 * emulator bit of getInfoState and process output decoding. They also check asset loading and the
 * attribution fix-up of the com.tordavan.nativeplugin class.
 */
package com.tordavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The tordavan NativePlugin and its older version in com.tordavan.nativeplugin. */
@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Slots 3, 4 and 5 of getMemStats(1) are expected to echo these three values.
        info.availMem = 3000;
        info.threshold = 200;
        info.totalMem = 8000;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    @Test
    public void clipboardLocaleAndInfoState() {
        NativePlugin plugin = new NativePlugin(activity);
        byte[] text = "grüße".getBytes(StandardCharsets.UTF_8);
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());
        assertEquals(Locale.getDefault().getCountry(), plugin.getLocaleInfo(90));
        // Selector 1 maps to nothing and yields null.
        assertNull(plugin.getLocaleInfo(1));
        assertEquals(0, NativePlugin.getInfoState());
        // The ranchu hardware name sets the value-2 bit; the com.tordavan.nativeplugin class does
        // the same for goldfish.
        ShadowBuild.setHardware("ranchu");
        assertEquals(2, NativePlugin.getInfoState());
    }

    @Test
    public void bothVersionsUseTheClipboardWithAContextThatIsNoActivity() {
        byte[] text = "plain".getBytes(StandardCharsets.UTF_8);
        NativePlugin plugin = new NativePlugin(activity.getApplication());
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());
        com.tordavan.nativeplugin.NativePlugin older = new com.tordavan.nativeplugin.NativePlugin(activity.getApplication());
        assertTrue(older.setClipboard("older".getBytes(StandardCharsets.UTF_8)));
        assertEquals("older", new String(older.getClipboard(), StandardCharsets.UTF_8));
    }

    @Test
    public void processOutputKeepsACharacterSplitBetweenReads() {
        // 1023 ASCII letters put the two UTF-8 bytes of é at offsets 1023 and 1024, straddling a
        // 1024-byte boundary. The output must still decode to the same text plus echo's newline.
        String text = "a".repeat(1023) + "é";
        assertEquals(text + "\n", new NativePlugin(activity).getProc("echo", text, "/"));
    }

    @Test
    public void eachMemStatsLevelFillsMoreSlots() {
        NativePlugin plugin = new NativePlugin(activity);
        // Level 0 fills slot 1 but leaves slot 3 at 0; level 1 adds the three MemoryInfo figures
        // while slot 0 stays 0.
        long[] stats = plugin.getMemStats(0);
        assertTrue(stats[1] > 0);
        assertEquals(0, stats[3]);
        stats = plugin.getMemStats(1);
        assertArrayEquals(new long[] {3000, 200, 8000}, new long[] {stats[3], stats[4], stats[5]});
        assertEquals(0, stats[0]);
        // From level 2 on, slot 0 is positive and a whole multiple of 1024, and level 3 gives at
        // least as much. A negative level leaves slot 1 at 0.
        long pss = plugin.getMemStats(2)[0];
        assertTrue(pss > 0 && pss % 1024 == 0);
        assertTrue(plugin.getMemStats(3)[0] >= pss);
        assertEquals(0, new NativePlugin(activity).getMemStats(-1)[1]);
    }

    @Test
    public void theOlderVersionLoadsAssetsReadsMemoryAndFixesAttribution() {
        com.tordavan.nativeplugin.NativePlugin plugin = new com.tordavan.nativeplugin.NativePlugin(activity);
        // The asset name goes in as UTF-8 bytes and the file's contents come back as bytes; a
        // missing asset gives null.
        assertEquals("Asset text for loadFromAssets.\n",
                new String(plugin.loadFromAssets("example.txt".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertNull(plugin.loadFromAssets("missing.txt".getBytes(StandardCharsets.UTF_8)));
        long[] stats = plugin.getMemStats(2);
        assertEquals(8000, stats[5]);
        assertTrue(stats[0] > 0);
        // 0x67 is selector 103, which gives the three-letter language code.
        assertEquals(Locale.getDefault().getISO3Language(), plugin.getLocaleInfo(0x67));
        ShadowBuild.setHardware("goldfish");
        assertEquals(2, com.tordavan.nativeplugin.NativePlugin.getInfoState());

        // After the fix-up the network is kept, while trackerToken and adid read as empty strings.
        AdjustAttribution attribution = Adjust.getAttribution();
        attribution.network = "organic";
        com.tordavan.nativeplugin.NativePlugin.FixupAttribution();
        assertEquals("organic", attribution.network);
        assertEquals("", attribution.trackerToken);
        assertEquals("", attribution.adid);
    }
}

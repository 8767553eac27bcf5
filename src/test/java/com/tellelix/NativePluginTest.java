/*
 * Exercises the plugin's bridge calls against a Robolectric activity. It covers clipboard round
 * trips from the UI thread, from a background thread and from a plain application context, and
 * locale lookups by numeric selector. It also covers a progress indicator placed in the content
 * frame, the static info-state bits, and the process, property, uptime, interface and settings
 * calls. Each test builds a fresh plugin on a new activity, and tearDown restores the default
 * locale that one test changes for the whole JVM.
 */
package com.tellelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    /**
     * Captured when the test instance is built, before any test switches the locale, so tearDown
     * can put it back.
     */
    private final Locale saved = Locale.getDefault();
    private Activity activity;
    private NativePlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the content frame exactly one child, which is why the indicator test expects a
        // count of 1 once the indicator is removed.
        activity.setContentView(new FrameLayout(activity));
        plugin = new NativePlugin(activity);
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    @Test
    public void clipboardKeepsUtf8Text() {
        // Mixes two-byte and three-byte UTF-8 characters, so a round trip through any other
        // charset would change the array.
        byte[] text = "héllo ✓".getBytes(StandardCharsets.UTF_8);
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());
    }

    @Test
    public void theClipboardFromAnotherThreadWaitsForTheUiThread() throws Exception {
        byte[] text = "from unity".getBytes(StandardCharsets.UTF_8);
        FutureTask<Boolean> write = new FutureTask<>(() -> plugin.setClipboard(text));
        FutureTask<byte[]> read = new FutureTask<>(plugin::getClipboard);
        for (FutureTask<?> task : List.of(write, read)) {
            // The test thread drains the main looper until the task completes. A clipboard call
            // that posts its work to the UI thread and blocks for the answer would otherwise never
            // be served, and the loop would spin forever. The write finishes before the read
            // starts, so the read sees the written text.
            new Thread(task).start();
            while (!task.isDone()) shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(write.get());
        assertArrayEquals(text, read.get());
    }

    @Test
    public void theClipboardWorksWithAContextThatIsNoActivity() {
        // An Application context exercises the path where no Activity is available.
        NativePlugin plain = new NativePlugin(activity.getApplication());
        byte[] text = "plain".getBytes(StandardCharsets.UTF_8);
        assertTrue(plain.setClipboard(text));
        assertArrayEquals(text, plain.getClipboard());
    }

    @Test
    public void localeInfoAnswersEachSelectorAndNullForAnUnknownOne() {
        // Under the German locale the assertions pin the selectors: 89 and 90 give the two-letter
        // language and country, 20 and 21 the currency symbol and code, 103 and 104 the
        // three-letter language and country, and 7 gives nothing.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de", plugin.getLocaleInfo(89));
        assertEquals("DE", plugin.getLocaleInfo(90));
        assertEquals("€", plugin.getLocaleInfo(20));
        assertEquals("EUR", plugin.getLocaleInfo(21));
        assertEquals("deu", plugin.getLocaleInfo(103));
        assertEquals("DEU", plugin.getLocaleInfo(104));
        assertNull(plugin.getLocaleInfo(7));
    }

    @Test
    public void theActivityIndicatorIsAddedToTheGameFrameAndRemoved() {
        FrameLayout frame = activity.findViewById(android.R.id.content);
        plugin.startActivityIndicator(0.5f, 0.5f, 9, 1f);
        // The indicator is added through the main looper, so it appears only after the looper is
        // idled; removal works the same way.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof ProgressBar);
        plugin.stopActivityIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void infoStateHasTheDebuggableAndEmulatorBits() {
        // With no flags the result is 0, the debuggable flag adds 4, and the generic emulator
        // fingerprint then adds 2, for a total of 6.
        assertEquals(0, NativePlugin.getInfoState());
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(4, NativePlugin.getInfoState());
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:15");
        assertEquals(6, NativePlugin.getInfoState());
    }

    @Test
    public void processesPropertiesAndSettings() {
        // The output keeps echo's trailing newline, and a program that cannot start yields an
        // empty string rather than an exception.
        assertEquals("hi\n", plugin.getProc("echo", "hi", "/"));
        assertEquals("", plugin.getProc("/no/such/program", "x", "/"));
        // The properties class is named by string and looked up at run time; under Robolectric the
        // fingerprint reads robolectric, and an unknown class name gives null.
        assertEquals("robolectric", plugin.getProps("ro.build.fingerprint", "android.os.SystemProperties"));
        assertNull(plugin.getProps("ro.build.fingerprint", "no.such.Properties"));
        assertTrue(plugin.getUptime() > 0);
        assertTrue(!plugin.hasInterfaceIp("203.0.113.9"));
        plugin.openAppSettings();
        // Robolectric only records the started settings screen, so the test reads the next started
        // intent and checks its action and package URI.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}

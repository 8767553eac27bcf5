/*
 * Checks the custom-tabs helper against a browser service whose static fields record sessions,
 * preloaded URLs and warmup flags. With a browser installed through UnityHost, warmup binds to it
 * in the background and creates a session. mayLaunchUrl then preloads through that session,
 * launchUrl opens a tab tied to it, and unbind drops both. Without a provider, warmup binds
 * nothing and launchUrl still opens the URL as a plain intent, optionally after a delay.
 */
package com.tellelix.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import browser.StandInBrowserService;
import host.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The recorded sessions and preloads are static and survive between tests, so they are
        // emptied first.
        StandInBrowserService.sessions.clear();
        StandInBrowserService.preloaded.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Unbinding after each test keeps a binding from carrying into the next one.
        CustomTabsHelper.unbind(activity);
    }

    /** Runs the main looper until the background warmup has made its session and preloads work. */
    private void warmUp() throws InterruptedException {
        UnityHost.installBrowser(activity);
        CustomTabsHelper.warmup(activity);
        // Waits at most 200 rounds of 10 ms for the background warmup. Each round idles the main
        // looper so the service connection callback can run, and repeats mayLaunchUrl because a
        // call made before the session exists records no preload.
        for (int i = 0; i < 200 && StandInBrowserService.preloaded.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            CustomTabsHelper.mayLaunchUrl("https://example.org/warm");
        }
    }

    private Intent launched() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void warmupBindsTheProviderAndMakesASession() throws InterruptedException {
        warmUp();
        assertEquals(0, StandInBrowserService.warmupFlags);
        // The repeated mayLaunchUrl calls during warmup still leave a single session.
        assertEquals(1, StandInBrowserService.sessions.size());
    }

    @Test
    public void mayLaunchUrlPreloadsThroughTheSession() throws InterruptedException {
        warmUp();
        CustomTabsHelper.mayLaunchUrl("https://example.org/next");
        // The warmup URLs are already in the list, so only the last entry is checked.
        assertEquals(Uri.parse("https://example.org/next"), StandInBrowserService.preloaded.get(StandInBrowserService.preloaded.size() - 1));
    }

    @Test
    public void launchUrlOpensACustomTabOfTheSession() throws InterruptedException {
        warmUp();
        CustomTabsHelper.launchUrl(activity, "https://example.org/page", 0);
        // The launch is posted to the main looper and starts only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = launched();
        assertEquals(Uri.parse("https://example.org/page"), intent.getData());
        // A tab of the session targets the provider package and carries both the session extra and
        // URL-bar hiding.
        assertEquals(StandInBrowserService.PACKAGE, intent.getPackage());
        assertTrue(intent.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_URLBAR_HIDING", false));
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void unbindReleasesTheBindingAndTheSession() throws InterruptedException {
        warmUp();
        CustomTabsHelper.unbind(activity);
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().size() > 0);
        int before = StandInBrowserService.preloaded.size();
        CustomTabsHelper.mayLaunchUrl("https://example.org/late");
        // After unbind the helper no longer preloads, so the count stays the same.
        assertEquals(before, StandInBrowserService.preloaded.size());
    }

    @Test
    public void withoutAProviderWarmupBindsNothingAndTheUrlStillOpens() {
        CustomTabsHelper.warmup(activity);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        CustomTabsHelper.launchUrl(activity, "https://example.org/plain", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = launched();
        assertEquals(Uri.parse("https://example.org/plain"), intent.getData());
        // With no provider the intent has no package, which leaves the choice of app to the
        // system.
        assertNull(intent.getPackage());
    }

    @Test
    public void aDelayedLaunchWaitsItsTime() {
        CustomTabsHelper.launchUrl(activity, "https://example.org/later", 500);
        // With a 500 ms delay, nothing has started at 400 ms, and the intent starts once the clock
        // reaches 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(launched());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Uri.parse("https://example.org/later"), launched().getData());
    }
}

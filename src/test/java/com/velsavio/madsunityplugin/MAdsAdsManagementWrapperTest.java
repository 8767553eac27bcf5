/*
 * Robolectric tests for MAdsAdsManagementWrapper's static ad calls, each keyed by a format number
 * (0 banners, 1 interstitials, 2 rewarded). setUp installs one proxy listener that writes each ad
 * event into events as text. It sets the ad values, 0.5 EUR among them, that loads later report,
 * and releases all three formats so no ad survives from an earlier test. Each test loads and shows
 * through the wrapper, runs the main looper so that posted events arrive, then compares the event
 * list in order.
 */
package com.velsavio.madsunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavio.madsandroidsdk.MAdsSDK;
import com.velsavio.madsandroidsdk.base.BannerPosition;
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils.MAdsWrapperBannerPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAdsAdsManagementWrapperTest {
    private static final int BANNERS = 0, INTERSTITIALS = 1, REWARDED = 2;
    /** Each event as "name format entryPoint-or-error". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        MAdsAdsManagementWrapper.setAdEventListener((MAdsAdsAdEventCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MAdsAdsAdEventCallback.class}, (p, m, args) -> {
                    // onAdImpressionRegistered is recorded with its seventh and eighth arguments,
                    // e.g. "EUR 0.5". Other events are recorded with their last argument, and
                    // onAdLoaded with the format only.
                    Object last = m.getName().equals("onAdImpressionRegistered") ? args[6] + " " + args[7] : args[args.length - 1];
                    events.add(m.getName() + " " + args[0] + (m.getName().equals("onAdLoaded") ? "" : " " + last));
                    return null;
                }));
        MAdsSDK.setAdValues("unit", "net", "place", 0.5, "EUR");
        // The wrapper's state is static, so every format is released before each test.
        for (int format = 0; format < 3; format++) MAdsAdsManagementWrapper.release(format);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInterstitialLoadsAndShowsItsEventsInOrder() {
        assertTrue(MAdsAdsManagementWrapper.loadAd(INTERSTITIALS));
        // loadAd returns at once; the load only completes when the looper runs.
        assertTrue(MAdsAdsManagementWrapper.isLoading(INTERSTITIALS));
        idle();
        assertTrue(MAdsAdsManagementWrapper.isReady(INTERSTITIALS));
        assertEquals(0.5, MAdsAdsManagementWrapper.getBestAdValue(INTERSTITIALS), 0);
        // onAdShown ends in 0.0 here, and onAdDismissed carries the entry point "end".
        assertTrue(MAdsAdsManagementWrapper.showAd(INTERSTITIALS, "end", null));
        idle();
        assertEquals(List.of("onAdLoaded 1", "onAdShown 1 0.0", "onAdImpressionRegistered 1 EUR 0.5", "onAdDismissed 1 end"), events);
        // A shown interstitial is used up.
        assertFalse(MAdsAdsManagementWrapper.isReady(INTERSTITIALS));
    }

    @Test
    public void aRewardedVideoIsAlsoRewarded() {
        MAdsAdsManagementWrapper.loadAd(REWARDED);
        idle();
        HashMap<String, String> token = new HashMap<>();
        token.put("user", "7");
        // onAdRewarded comes between the impression and the dismissal, and both carry the entry
        // point "shop".
        MAdsAdsManagementWrapper.showAd(REWARDED, "shop", token);
        idle();
        assertEquals(List.of("onAdLoaded 2", "onAdShown 2 0.0", "onAdImpressionRegistered 2 EUR 0.5", "onAdRewarded 2 shop",
                "onAdDismissed 2 shop"), events);
    }

    @Test
    public void aBannerIsShownHiddenAndRemoved() {
        // Position id 1 maps to BOTTOM; an unknown id gives null.
        assertEquals(BannerPosition.BOTTOM, MAdsWrapperBannerPosition.getBannerPositionById(1));
        assertEquals(null, MAdsWrapperBannerPosition.getBannerPositionById(99));
        MAdsAdsManagementWrapper.loadAd(BANNERS);
        idle();
        assertTrue(MAdsAdsManagementWrapper.showBanner(BANNERS, "menu", 1, 320, 50));
        idle();
        assertTrue(MAdsAdsManagementWrapper.isShowing(BANNERS));
        assertTrue(MAdsAdsManagementWrapper.hideBanner(BANNERS));
        assertTrue(MAdsAdsManagementWrapper.isHidden(BANNERS));
        // Showing a hidden banner again un-hides it and reports a second pair of shown and
        // impression events.
        assertTrue(MAdsAdsManagementWrapper.showBanner(BANNERS, "menu-again", 1, 320, 50));
        idle();
        assertFalse(MAdsAdsManagementWrapper.isHidden(BANNERS));
        assertTrue(MAdsAdsManagementWrapper.isShowing(BANNERS));
        // A further show while the banner is up reports onAdShowFailed with "Ad not ready"; its
        // return value is not checked.
        MAdsAdsManagementWrapper.showBanner(BANNERS, "twice", 1, 320, 50);
        idle();
        assertTrue(MAdsAdsManagementWrapper.removeBanner(BANNERS));
        assertFalse(MAdsAdsManagementWrapper.isShowing(BANNERS));
        assertEquals(List.of("onAdLoaded 0", "onAdShown 0 0.0", "onAdImpressionRegistered 0 EUR 0.5",
                "onAdShown 0 0.0", "onAdImpressionRegistered 0 EUR 0.5", "onAdShowFailed 0 Ad not ready"), events);
    }

    @Test
    public void aShowBeforeLoadAndAnUnfilledLoadFail() {
        MAdsAdsManagementWrapper.showAd(INTERSTITIALS, "early", null);
        // A null unit makes the next load fail with "No fill".
        MAdsSDK.setAdValues(null, "", "", 0, "");
        MAdsAdsManagementWrapper.loadAd(REWARDED);
        idle();
        assertEquals(List.of("onAdShowFailed 1 Ad not ready", "onAdFailedToLoad 2 No fill"), events);
    }

    @Test
    public void anUnknownFormatFindsNoHandler() {
        // Format 7 has no handler, so each call returns false or 0.0 and sends no event.
        assertFalse(MAdsAdsManagementWrapper.loadAd(7));
        assertFalse(MAdsAdsManagementWrapper.showAd(7, "x", null));
        assertFalse(MAdsAdsManagementWrapper.isReady(7));
        assertEquals(0.0, MAdsAdsManagementWrapper.getBestAdValue(7), 0);
        idle();
        assertTrue(events.isEmpty());
    }
}

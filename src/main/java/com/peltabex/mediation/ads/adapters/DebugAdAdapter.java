/*
 * Simulates an ad network for mediation testing. After init, loadAd reads the configuration map,
 * waits the given delay on the main thread, then reports either a load or a configured failure
 * through the inherited callbacks. displayAd runs one loaded ad through the displayed, completed,
 * optional reward and closed callbacks, then clears the loaded flag so that each load allows one
 * display.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.util.StringUtil;

import java.util.HashMap;

public class DebugAdAdapter extends NetworkWrapper {
    private static final String TAG = "DebugAdAdapter";
    public static final String name = TAG;
    public static boolean pluginAvailable = true;
    private boolean initialized = false;
    private boolean loaded = false;
    private boolean isRewarded = false;

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> adConfiguration) {
        initialized = true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public String getSdkVersion() {
        return "2.9.4";
    }

    @Override
    public boolean isAdAvailable() {
            // Both flags must be set, and loaded is only set by a successful delayed load.
            return initialized && loaded;
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> adConfiguration) {
        if (!initialized) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "DebugAdAdapter not initialized"));
            return;
        }

        // An absent key yields false, because parseBoolean returns false for null and for any text
        // other than "true" in any case.
        isRewarded = Boolean.parseBoolean(adConfiguration.get("isRewarded"));

        int delay;
        String strDelay = adConfiguration.get("load_delay_ms");

        // A missing or non-integer load_delay_ms throws here, so the load fails at once and
        // nothing is scheduled.
        try {
            delay = Integer.parseInt(strDelay);
        } catch (Exception e) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "Unable to parse load_delay_ms. String value: " + strDelay + ", Exception: " + e.getMessage()));
            return;
        }

        final String failCode = adConfiguration.get("fail_code");
        final String failReason = adConfiguration.get("fail_reason");

        // The callbacks run on the main looper after the delay, so a load_delay_ms of "1500"
        // reports about 1.5 seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty or absent fail_code means success. Otherwise the integer is mapped
                // through fromId, and failReason becomes the message.
                if (StringUtil.isNullOrEmpty(failCode)) {
                    loaded = true;
                    onAdLoaded();
                } else {
                    try {
                        int error = Integer.parseInt(failCode);
                        onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.fromId(error), failReason));
                    } catch (Exception e) {
                        onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR, "Unable to parse fail_code. String value: " + failCode + ", Exception: " + e.getMessage()));
                    }
                }
            }
        }, delay);
    }

    @Override
    public void displayAd() {
        if (loaded) {
            // The flag is cleared first, so a second displayAd without a new load fails to
            // display.
            loaded = false;
            onAdDisplayed();
            onAdCompleted();
            if (isRewarded) {
                onRewardedVideoCompleted();
            }
            onAdClosed();
        } else {
            onAdFailedToDisplay();
        }
    }
}

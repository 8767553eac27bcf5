package com.tellelix.customtabs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds one process-wide Custom Tabs binding in static fields, so every caller shares the same
 * client and session.
 */
public class CustomTabsHelper {

    private static volatile CustomTabsClient sClient;
    private static volatile CustomTabsSession sSession;
    private static volatile CustomTabsServiceConnection sConn;
    private static volatile Context sBindContext;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    // Single worker thread for background tasks such as warmup.
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    public static synchronized void warmup(Activity activity) {
        // A non-null sConn means a bind is pending or active, so repeated calls never bind twice
        // before the first connection arrives.
        if (sClient != null || sConn != null) {
            return;
        }

        final Context app = activity.getApplicationContext();

        String pkg = resolveProvider(activity);
        if (pkg == null) {
            return;
        }

        // Remembered so unbind releases the binding through the application context that created
        // it.
        sBindContext = app;

        sConn = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name,
                                                     CustomTabsClient client) {
                sClient = client;

                // Warm up and create the session on a background thread.
                sExecutor.execute(() -> {
                    try {
                        // Warmup and session creation run off the main thread, so sSession can
                        // still be null when a launch runs.
                        client.warmup(0L);
                        // Create a session without callbacks. It will be reused by the builder.
                        sSession = client.newSession(null);
                    } catch (Throwable ignored) {
                        // If warmup or session creation fails, we can continue without them.
                        // The launch will still work.
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // sConn stays set here, so warmup keeps returning early until unbind clears it.
                sClient = null;
                sSession = null; // The session is invalidated when the client disconnects.
            }
        };

        boolean ok = CustomTabsClient.bindCustomTabsService(app, pkg, sConn);
        // Clearing both lets a later warmup try to bind again.
        if (!ok) {
            // If binding fails, clear the connection and context
            sConn = null;
            sBindContext = null;
        }
    }

    /** Optional: speed up navigation by preloading the URL. */
    public static void mayLaunchUrl(String url) {
        // Does nothing until the background session exists.
        if (sSession != null) {
            sSession.mayLaunchUrl(Uri.parse(url), null, null);
        }
    }

    /**
     * Opens the URL in a Custom Tab, reusing the warmed-up session when available.
     */
    public static void launchUrl(Activity activity,
                                 String url,
                                 int mayLaunchDelayMs) {
        // Runs on the main thread whether or not it is delayed.
        final Runnable r = () -> {
            try {
                // If our warmed-up session exists, use it.
                // Otherwise, build without a session.
                CustomTabsIntent.Builder b =
                        (sSession != null)
                                ? new CustomTabsIntent.Builder(sSession)
                                : new CustomTabsIntent.Builder();

                CustomTabsIntent intent =
                        b.setShowTitle(true)
                                .addDefaultShareMenuItem()
                                .build();

                // Remove the partial-height extras
                intent.intent.removeExtra(
                        CustomTabsIntent.EXTRA_INITIAL_ACTIVITY_HEIGHT_PX
                );
                intent.intent.removeExtra(
                        CustomTabsIntent.EXTRA_ACTIVITY_HEIGHT_RESIZE_BEHAVIOR
                );

                intent.intent.putExtra(
                        "androidx.browser.customtabs.extra.ENABLE_URLBAR_HIDING",
                        true
                );

                intent.launchUrl(activity, Uri.parse(url));
            } catch (Throwable ignored) {
                // Fallback to a standard intent if CCT fails
                try {
                    // Used only when building or launching the Custom Tab throws; if this also
                    // fails, nothing opens and no error reaches the caller.
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    );
                } catch (Throwable ignored2) {}
            }
        };

        // A positive delay gives an earlier mayLaunchUrl call time to preload; zero or negative
        // posts right away.
        if (mayLaunchDelayMs > 0) {
            sMainHandler.postDelayed(r, Math.max(0, mayLaunchDelayMs));
        } else {
            sMainHandler.post(r);
        }
    }

    /**
     * Unbinds the CustomTabsService. Call this when the Activity is destroyed.
     */
    public static void unbind(Activity activity) {
        if (sConn != null) {
            // IMPORTANT: unbind using the same context you used to bind.
            Context ctx = (sBindContext != null)
                    ? sBindContext
                    : activity.getApplicationContext();
            try {
                ctx.unbindService(sConn);
            } catch (IllegalArgumentException ignored) {
                // The service may have already been disconnected.
            }
            // Cleared so a later warmup can bind again.
            sConn = null;
        }
        sClient  = null;
        sSession = null;
        sBindContext = null;
    }

    /**
     * Returns the first installed package in the listed order, else the first service for the
     * Custom Tabs action, else null.
     */
    private static String resolveProvider(Activity a) {
        final PackageManager pm = a.getPackageManager();

        // Highest priority: steady channel
        String[] preferred = new String[] {
                "com.android.chrome",      // Stable
                "com.chrome.beta",         // Beta
                "com.chrome.dev",          // Dev/Unstable
                "com.chrome.canary"        // Canary
        };

        for (String pkg : preferred) {
            try {
                // Throws when the package is not installed, which moves on to the next candidate.
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (Exception ignored) {}
        }

        // Fallback: any installed CustomTabs provider
        Intent svc = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        List<ResolveInfo> list = pm.queryIntentServices(svc, 0);
        if (list != null && !list.isEmpty()) {
            return list.get(0).serviceInfo.packageName;
        }
        return null;
    }
}

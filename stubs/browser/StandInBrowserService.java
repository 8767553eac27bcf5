// Stand-in for a browser that offers Custom Tabs (another program, not here). Built on
// androidx.browser's CustomTabsService: warmup, newSession and mayLaunchUrl answer true and keep
// what they were given; the rest answers false. The Unity host and the tests install it.
package browser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

public class StandInBrowserService extends CustomTabsService {
    public static final String PACKAGE = "org.standin.browser";
    private static final String TAG = "StandInBrowser";
    public static final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    public static final List<Uri> preloaded = new ArrayList<>();
    public static long warmupFlags = -1;

    @Override
    protected boolean warmup(long flags) {
        // Only records the flags, where a Custom Tabs browser's warmup starts its engine ahead of
        // a launch.
        warmupFlags = flags;
        Log.i(TAG, "warmup " + flags);
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        sessions.add(sessionToken);
        Log.i(TAG, "newSession");
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Only recorded; a browser may fetch the likely URL early, but nothing is loaded here.
        preloaded.add(url);
        Log.i(TAG, "mayLaunchUrl " + url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return CustomTabsService.RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}

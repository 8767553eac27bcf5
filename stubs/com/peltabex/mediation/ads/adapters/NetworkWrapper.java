// Stand-in of the mediation SDK's ad network adapter base (an ad service's SDK, not rebuilt
// here): its callbacks go to FuseLog, a loaded ad also to the ad manager's debug listener; its id
// is the provider id the ad configuration gives its name.
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkWrapper implements AdAdapter {
    public abstract void init(Activity activity, HashMap<String, String> adConfiguration);

    public abstract String getSdkVersion();

    public abstract boolean isAdAvailable();

    public abstract void loadAd(Activity activity, HashMap<String, String> adConfiguration);

    public abstract void displayAd();

    @Override
    public int getID() {
        for (Map.Entry<Integer, String> provider : FuseDebug.getInstance("_").getProviders().entrySet()) {
            if (provider.getValue().equals(getName())) return provider.getKey();
        }
        return -1;
    }

    private void log(String event) {
        FuseLog.v(getName(), event);
    }

    protected void onAdLoaded() {
        log("onAdLoaded");
        FuseDebug.getInstance("_").providerDidLoad(getID());
    }
    protected void onAdFailedToLoad(AdapterLoadError error) { FuseLog.e(getName(), "onAdFailedToLoad " + error, null); }
    protected void onAdDisplayed() { log("onAdDisplayed"); }
    protected void onAdCompleted() { log("onAdCompleted"); }
    protected void onRewardedVideoCompleted() { log("onRewardedVideoCompleted"); }
    protected void onAdClosed() { log("onAdClosed"); }
    protected void onAdFailedToDisplay() { FuseLog.e(getName(), "onAdFailedToDisplay", null); }
}

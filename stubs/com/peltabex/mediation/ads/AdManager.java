// Stand-in of the mediation SDK's ad manager debug hook (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.ads;

public class AdManager {
    public interface DebugListener {
        void onProviderDidLoad(String zoneName, int adapterId);
    }
}

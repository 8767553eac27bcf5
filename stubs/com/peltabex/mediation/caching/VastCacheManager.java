// Stand-in of the mediation SDK's VAST cache debug hook (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.caching;

public class VastCacheManager {
    public interface DebugListener {
        void onVastStatusReported(String status);
        void onVastCacheSweepStarted();
        void onVastCacheSweepFinished(String status);
    }
}

// Stand-in of the mediation SDK's ad adapter type (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.ads;

public interface AdAdapter {
    /** The provider id the ad configuration gives this adapter. */
    int getID();

    String getName();

    interface DebugListener {
        void onAdapterWillInitialize(AdAdapter adapter);
    }
}

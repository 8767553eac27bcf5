// Stand-in for the attribution service's entry point (ad tracking, not rebuilt here): returns the
// attribution it holds; no server answers here, so its fields stay unset.
package com.adjust.sdk;

public class Adjust {
    private static final AdjustAttribution attribution = new AdjustAttribution();

    public static AdjustAttribution getAttribution() {
        return attribution;
    }
}

/*
 * Declares the ad events Unity receives through a proxy that implements this interface. Every
 * event names the ad format by its numeric id and the request it belongs to. Events after a
 * successful load add the ad unit, network and placement. Events from showing onward also add an
 * entry point id.
 */
package com.velsavio.madsunityplugin

/**
 * Ad events for Unity, which implements this interface (AndroidJavaProxy). adFormat is a
 * MAdsWrapperAdFormat id.
 */
interface MAdsAdsAdEventCallback {
    fun onAdLoaded(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String)

    /**
     * A failed load carries no ad unit, network or placement, only the request id and the error
     * text.
     */
    fun onAdFailedToLoad(adFormat: Int, requestId: String, error: String)

    fun onAdShown(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                  entryPointId: String, postBidPercentage: Double)

    fun onAdShowFailed(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                       entryPointId: String, error: String)

    /**
     * This is the only event with revenue, and it gives the currency as a separate string;
     * onAdShown carries postBidPercentage as well.
     */
    fun onAdImpressionRegistered(adFormat: Int, adUnitId: String, requestId: String, networkName: String,
                                 networkPlacement: String, entryPointId: String, currency: String, revenue: Double,
                                 postBidPercentage: Double)

    fun onAdClicked(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                    entryPointId: String)

    fun onAdDismissed(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                      entryPointId: String)

    fun onAdRewarded(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                     entryPointId: String)

    fun onAdExpanded(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                     entryPointId: String)

    fun onAdCollapsed(adFormat: Int, adUnitId: String, requestId: String, networkName: String, networkPlacement: String,
                      entryPointId: String)
}

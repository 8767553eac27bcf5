/*
 * Bridges integer ad-format ids from the Unity plugin to the SDK's ad handlers and sends SDK ad
 * events back through one registered callback. Each public method resolves a handler through
 * getAdHandler, acts on it, and returns true when a handler was found and false otherwise.
 * getAdHandler passes each format's single AdEventListener to the SDK. That listener tags every
 * event with its format id and forwards it to mAdsAdsAdEventCallback. Call setAdEventListener
 * before loading, because events that arrive while no callback is set are dropped.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils
import kotlin.jvm.JvmStatic

object MAdsAdsManagementWrapper {
    /**
     * Null until setAdEventListener is called, and a later call replaces it. Every AdEventListener
     * reads this field at event time, so a replacement takes effect for all formats at once.
     */
    private var mAdsAdsAdEventCallback: MAdsAdsAdEventCallback? = null

    /**
     * Lazy, so one listener instance per format is created on first use and handed to the SDK on
     * every later lookup for that format.
     */
    private val bannerEventListener by lazy {
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Banners.id)
    }

    private val interstitialEventListener by lazy {
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Interstitials.id)
    }

    private val rvEventListener by lazy {
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.RewardedVideos.id)
    }

    @JvmStatic
    fun setAdEventListener(listener: MAdsAdsAdEventCallback) {
        mAdsAdsAdEventCallback = listener
    }

    @JvmStatic
    fun getBestAdValue(adFormat: Int): Double {
        // Returns 0.0 when the format id matches no handler.
        return getAdHandler<IAdHandler>(adFormat)?.getBestAdValue() ?: 0.0
    }

    @JvmStatic
    fun isLoading(adFormat: Int): Boolean {
        // The return inside also exits isLoading itself, so the final false is reached only when
        // no handler was found. The same pattern holds in the other query and action methods.
        getAdHandler<IAdHandler>(adFormat)?.also { adHandler ->
            return adHandler.isLoading()
        }

        return false
    }

    @JvmStatic
    fun isShowing(adFormat: Int): Boolean {
        getAdHandler<IAdHandler>(adFormat)?.also { adHandler ->
            return adHandler.isShowing()
        }

        return false
    }

    @JvmStatic
    fun isReady(adFormat: Int): Boolean {
        getAdHandler<IAdHandler>(adFormat)?.also { adHandler ->
            return adHandler.isReady
        }

        return false
    }

    @JvmStatic
    fun loadAd(adFormat: Int): Boolean {
        // True means the load request was handed to the handler, not that an ad loaded. The result
        // arrives later through onAdLoaded or onAdLoadFailed. Default AdLoadParameters are used.
        getAdHandler<IAdHandler>(adFormat)?.also { adHandler ->
            adHandler.loadAd(AdLoadParameters())
            return true
        }

        return false
    }

    @JvmStatic
    fun showAd(adFormat: Int, entryPointId: String?, rewardToken: HashMap<String, String>?): Boolean {
        // entryPointId and rewardToken go to the builder as given, including null.
        getAdHandler<IAdHandler>(adFormat)?.also { adHandler ->
            val adShowParameters = AdShowParameters.Builder()
                .setEntryPointId(entryPointId)
                .setRewardToken(rewardToken)
                .build()
            adHandler.showAd(adShowParameters)
            return true
        }

        return false
    }

    @JvmStatic
    fun release(adFormat: Int) {
        // Does nothing for an unknown format id.
        getAdHandler<IAdHandler>(adFormat)?.apply {
            release()
        }
    }

    @JvmStatic
    fun isHidden(adFormat: Int): Boolean {
        getAdHandler<IBannerAdHandler>(adFormat)?.also { adHandler ->
            return adHandler.isHidden()
        }

        return false
    }

    @JvmStatic
    fun showBanner(
        adFormat: Int,
        entryPointId: String?,
        position: Int,
        width: Float,
        height: Float,
    ): Boolean {
        // An unknown position id leaves the handler's current position unchanged, but the size is
        // always applied. It then goes through showAd with no reward token, so the result is
        // whatever showAd reports.
        getAdHandler<IBannerAdHandler>(adFormat)?.also { adHandler ->
            MAdsSDKWrapperUtils.MAdsWrapperBannerPosition.getBannerPositionById(position)?.also {
                adHandler.setBannerPosition(it)
            }
            adHandler.setBannerSize(width, height)
            return showAd(adFormat, entryPointId, null)
        }

        return false
    }

    @JvmStatic
    fun hideBanner(adFormat: Int): Boolean {
        // Only hides the banner. removeBanner is the path that calls destroyAd.
        getAdHandler<IBannerAdHandler>(adFormat)?.also { adHandler ->
            adHandler.hideBanner()
            return true
        }

        return false
    }

    @JvmStatic
    fun removeBanner(adFormat: Int): Boolean {
        getAdHandler<IBannerAdHandler>(adFormat)?.also { adHandler ->
            adHandler.destroyAd()
            return true
        }

        return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : IAdHandler> getAdHandler(adFormat: Int): T? {
        // Maps the three wrapper format ids to SDK handler getters. Any other id, such as -1,
        // yields null, and callers turn that into false, 0.0 or a no-op.
        val adHandler = when (adFormat) {
            MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Banners.id -> MAdsSDK.getBannerAdHandler(
                bannerEventListener
            )

            MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Interstitials.id -> MAdsSDK.getInterstitialAdHandler(
                interstitialEventListener
            )

            MAdsSDKWrapperUtils.MAdsWrapperAdFormat.RewardedVideos.id -> MAdsSDK.getRewardedVideoAdHandler(
                rvEventListener
            )

            else -> null
        }
        return adHandler as? T
    }

    /**
     * Implements both the rewarded and the banner listener interfaces, so one class serves
     * banners, interstitials and rewarded videos. adFormat is fixed at construction and becomes
     * the first argument of every forwarded event.
     */
    private class AdEventListener(
        private val adFormat: Int,
    ) : IMediationAdRewardedVideoEventListener, IMediationAdBannerEventListener {
        override fun onAdLoaded(adInfo: MediationAdInfo) {
            mAdsAdsAdEventCallback?.onAdLoaded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
            )
        }

        override fun onAdLoadFailed(
            adInfo: MediationAdInfo,
            error: String,
        ) {
            // Load failures forward only the request id and the error text, without unit or
            // network details.
            mAdsAdsAdEventCallback?.onAdFailedToLoad(adFormat, adInfo.requestId, error)
        }

        override fun onAdShown(
            adInfo: MediationAdInfo,
            entryPointId: String,
        ) {
            // A null post-bid percentage is reported as 0.0. Otherwise it is converted to Double.
            mAdsAdsAdEventCallback?.onAdShown(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                adInfo.getPostBidPercentage()?.toDouble() ?: 0.0
            )
        }

        override fun onAdShowFailed(
            adInfo: MediationAdInfo,
            error: String,
            entryPointId: String,
        ) {
            // The error is passed after entryPointId, an order that differs from how this method
            // receives its parameters.
            mAdsAdsAdEventCallback?.onAdShowFailed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                error,
            )
        }

        override fun onAdImpressionRegistered(
            adInfo: MediationAdInfo,
            impressionData: ImpressionData,
            entryPointId: String,
        ) {
            // Currency and revenue come from impressionData, while the remaining fields come from
            // adInfo.
            mAdsAdsAdEventCallback?.onAdImpressionRegistered(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                impressionData.getCurrency(),
                impressionData.getRevenue(),
                adInfo.getPostBidPercentage()?.toDouble() ?: 0.0
            )
        }

        override fun onAdClicked(
            adInfo: MediationAdInfo,
            entryPointId: String,
        ) {
            mAdsAdsAdEventCallback?.onAdClicked(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
            )
        }

        override fun onAdDismissed(
            adInfo: MediationAdInfo,
            entryPointId: String,
        ) {
            mAdsAdsAdEventCallback?.onAdDismissed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
            )
        }

        override fun onAdRewarded(
            adInfo: MediationAdInfo,
            reward: Reward,
            entryPointId: String,
        ) {
            // The Reward object is not forwarded, only the ad identifiers and the entry point.
            mAdsAdsAdEventCallback?.onAdRewarded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
            )
        }

        override fun onAdExpanded(
            adInfo: MediationAdInfo,
            entryPointId: String,
        ) {
            mAdsAdsAdEventCallback?.onAdExpanded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
            )
        }

        override fun onAdCollapsed(
            adInfo: MediationAdInfo,
            entryPointId: String,
        ) {
            mAdsAdsAdEventCallback?.onAdCollapsed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.requestId,
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
            )
        }
    }
}

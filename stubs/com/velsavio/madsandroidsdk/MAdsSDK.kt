// Stand-in for the MAds ad SDK (an ad service, not rebuilt here): one handler per ad format; the
// ad its server would fill comes through setAdValues, and without one every load fails (no fill).
package com.velsavio.madsandroidsdk

import android.os.Handler
import android.os.Looper
import com.velsavio.madsandroidsdk.base.BannerPosition
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import java.util.UUID

object MAdsSDK {
    private class Fill(val adUnitId: String, val networkName: String, val networkPlacement: String,
                       val revenue: Double, val currency: String)

    private var fill: Fill? = null
    private val main = Handler(Looper.getMainLooper())
    private val banner by lazy { BannerHandler() }
    private val interstitial by lazy { AdHandler(rewarded = false) }
    private val rewardedVideo by lazy { AdHandler(rewarded = true) }

    /** The ad that the mediation server fills each load with; null leaves loads unfilled. */
    @JvmStatic
    fun setAdValues(adUnitId: String?, networkName: String, networkPlacement: String, revenue: Double, currency: String) {
        fill = adUnitId?.let { Fill(it, networkName, networkPlacement, revenue, currency) }
    }

    @JvmStatic
    fun getBannerAdHandler(listener: IMediationAdBannerEventListener): IBannerAdHandler =
        banner.also { it.listener = listener }

    @JvmStatic
    fun getInterstitialAdHandler(listener: IMediationAdEventListener): IAdHandler =
        interstitial.also { it.listener = listener }

    @JvmStatic
    fun getRewardedVideoAdHandler(listener: IMediationAdRewardedVideoEventListener): IAdHandler =
        rewardedVideo.also { it.listener = listener }

    private open class AdHandler(val rewarded: Boolean) : IAdHandler {
        var listener: IMediationAdEventListener? = null
        private var loaded: Fill? = null
        private var info = MediationAdInfo("", "", "", "", null)
        private var loading = false
        protected var showing = false
        protected var hidden = false

        override val isReady: Boolean get() = loaded != null && !showing
        override fun isLoading() = loading
        override fun isShowing() = showing
        override fun getBestAdValue() = loaded?.revenue ?: 0.0

        override fun loadAd(parameters: AdLoadParameters) {
            loading = true
            val requestId = UUID.randomUUID().toString()
            main.post {
                loading = false
                val ad = fill
                if (ad == null) {
                    listener?.onAdLoadFailed(MediationAdInfo("", requestId, "", "", null), "No fill")
                } else {
                    loaded = ad
                    info = MediationAdInfo(ad.adUnitId, requestId, ad.networkName, ad.networkPlacement, null)
                    listener?.onAdLoaded(info)
                }
            }
        }

        override fun showAd(parameters: AdShowParameters) {
            val entryPointId = parameters.entryPointId.orEmpty()
            val ad = loaded
            val shown = info
            main.post {
                if (ad == null || showing && !hidden) {
                    listener?.onAdShowFailed(shown, "Ad not ready", entryPointId)
                    return@post
                }
                showing = true
                hidden = false
                listener?.onAdShown(shown, entryPointId)
                listener?.onAdImpressionRegistered(shown, ImpressionData(ad.currency, ad.revenue), entryPointId)
                if (this is IBannerAdHandler) return@post
                if (rewarded) (listener as? IMediationAdRewardedVideoEventListener)?.onAdRewarded(shown, Reward(), entryPointId)
                showing = false
                loaded = null
                listener?.onAdDismissed(shown, entryPointId)
            }
        }

        override fun release() {
            loaded = null
            showing = false
        }
    }

    private class BannerHandler : AdHandler(rewarded = false), IBannerAdHandler {
        var position: BannerPosition? = null
        var size = Pair(0f, 0f)

        override fun isHidden() = hidden
        override fun setBannerPosition(position: BannerPosition) { this.position = position }
        override fun setBannerSize(width: Float, height: Float) { size = Pair(width, height) }
        override fun hideBanner() { hidden = true }
        override fun destroyAd() {
            release()
            hidden = false
        }
    }
}

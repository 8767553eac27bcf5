// Stand-in handler types of the MAds ad SDK (an ad service, not rebuilt here).
package com.velsavio.madsandroidsdk.base.interfaces

import com.velsavio.madsandroidsdk.base.BannerPosition
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters

interface IAdHandler {
    val isReady: Boolean
    fun isLoading(): Boolean
    fun isShowing(): Boolean
    fun getBestAdValue(): Double
    fun loadAd(parameters: AdLoadParameters)
    fun showAd(parameters: AdShowParameters)
    fun release()
}

interface IBannerAdHandler : IAdHandler {
    fun isHidden(): Boolean
    fun setBannerPosition(position: BannerPosition)
    fun setBannerSize(width: Float, height: Float)
    fun hideBanner()
    fun destroyAd()
}

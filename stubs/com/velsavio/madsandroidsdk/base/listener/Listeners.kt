// Stand-in listener types of the MAds ad SDK (an ad service, not rebuilt here).
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward

interface IMediationAdEventListener {
    fun onAdLoaded(adInfo: MediationAdInfo)
    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String)
    fun onAdShown(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String)
    fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String)
    fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String)
}

interface IMediationAdRewardedVideoEventListener : IMediationAdEventListener {
    fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String)
}

interface IMediationAdBannerEventListener : IMediationAdEventListener {
    fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String)
    fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String)
}

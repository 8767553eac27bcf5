// Stand-in value types of the MAds ad SDK (an ad service, not rebuilt here).
package com.velsavio.madsandroidsdk.base

class MediationAdInfo(
    private val adUnitId: String,
    val requestId: String,
    private val networkName: String,
    private val networkPlacement: String,
    private val postBidPercentage: Float?,
) {
    fun getAdUnitId() = adUnitId
    fun getNetworkName() = networkName
    fun getNetworkPlacement() = networkPlacement
    fun getPostBidPercentage() = postBidPercentage
}

class ImpressionData(private val currency: String, private val revenue: Double) {
    fun getCurrency() = currency
    fun getRevenue() = revenue
}

class Reward

enum class BannerPosition { TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

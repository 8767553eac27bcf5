package com.velsavio.madsunityplugin.utils

import com.velsavio.madsandroidsdk.base.BannerPosition

/** The ids Unity uses for ad formats and banner positions. */
object MAdsSDKWrapperUtils {
    enum class MAdsWrapperAdFormat(val id: Int) {
        Banners(0),
        Interstitials(1),
        RewardedVideos(2),
    }

    enum class MAdsWrapperBannerPosition(val id: Int, val position: BannerPosition) {
        Top(0, BannerPosition.TOP),
        Bottom(1, BannerPosition.BOTTOM),
        TopLeft(2, BannerPosition.TOP_LEFT),
        TopRight(3, BannerPosition.TOP_RIGHT),
        BottomLeft(4, BannerPosition.BOTTOM_LEFT),
        BottomRight(5, BannerPosition.BOTTOM_RIGHT),
        Center(6, BannerPosition.CENTER);

        companion object {
            /** Null for an id Unity does not define, which leaves the banner where it is. */
            @JvmStatic
            fun getBannerPositionById(id: Int): BannerPosition? = entries.firstOrNull { it.id == id }?.position
        }
    }
}

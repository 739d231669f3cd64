package com.zalrotix.android.sdk.bannerview

import androidx.annotation.Keep

@Keep
interface BannerViewListener {
    /**
     * Receives the banner's height in dp.
     */
    fun onBannerShown(height: Int)
    fun onNoBanner()
}

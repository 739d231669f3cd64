/*
 * Callbacks for an interstitial: none available, shown, and closed after its page asks.
 */
package com.zalrotix.android.sdk.interstitial

import androidx.annotation.Keep

@Keep
interface InterstitialListener {
    fun onNoInterstitial()
    fun onInterstitialShown()
    fun onInterstitialClosed()
}

/*
 * Two kinds of stored ad; AdRequester matches on this together with orientation.
 */
package com.zalrotix.android.sdk.enums

enum class AdType {
    INTERSTITIAL,
    BANNER
}

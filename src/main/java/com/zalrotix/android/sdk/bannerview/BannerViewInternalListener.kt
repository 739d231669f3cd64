/*
 * Declares one callback, reporting that a banner has been hidden.
 */
package com.zalrotix.android.sdk.bannerview

interface BannerViewInternalListener {
    fun onBannerHidden()
}

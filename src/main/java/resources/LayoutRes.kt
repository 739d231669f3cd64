package resources

import com.zalrotix.android.sdk.R

object LayoutRes {
    val interstitial = R.layout.interstitial
    val bannerView = R.layout.banner_view
}

package resources

import com.zalrotix.android.sdk.R

object IdRes {
    val webView = R.id.webView
    val bannerWebView = R.id.bannerWebView
}

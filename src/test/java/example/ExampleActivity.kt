/*
 * Fills the shared AppState with a key and three ads before any show call. It then hands itself to
 * Interstitial and to a new SingleBannerManager as the listener for both.
 */
package example

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import com.zalrotix.android.sdk.bannerview.BannerViewListener
import com.zalrotix.android.sdk.bannerview.SingleBannerManager
import com.zalrotix.android.sdk.enums.AdType
import com.zalrotix.android.sdk.enums.Position
import com.zalrotix.android.sdk.interstitial.Interstitial
import com.zalrotix.android.sdk.interstitial.InterstitialListener
import models.AdConfig
import state.AppState

/**
 * A host app's screen: it hands in the ads, pins a banner to the bottom, and opens an interstitial
 * when a level ends.
 */
class ExampleActivity : Activity(), BannerViewListener, InterstitialListener {
    private lateinit var banners: SingleBannerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a non-blank key, as AdHelper.isInvalid checks, nothing shows.
        AppState.appKey = "example-app-key"
        // As the ad network would deliver them
        AppState.ads += listOf(
            AdConfig(AdType.BANNER, ORIENTATION_PORTRAIT, "<p>First banner</p>", 50),
            AdConfig(AdType.BANNER, ORIENTATION_PORTRAIT, "<p>Second banner</p>", 50),
            AdConfig(AdType.INTERSTITIAL, ORIENTATION_PORTRAIT,
                "<button onclick=\"parent.postMessage('close')\">Close the %PLACEMENT% ad</button>")
        )
        // Registered on the shared Interstitial before any interstitial can be opened.
        Interstitial.setEventListener(this)
        banners = SingleBannerManager(this, this)
        // Pinned to the bottom of this screen's content view, with home as the placement; the two
        // portrait banners then rotate.
        banners.showBanner(Position.BOTTOM, "home")
    }

    fun onLevelEnd() {
        banners.hideBanner()
        // URL encoding leaves level_end as it is, so the close button reads Close the level_end
        // ad.
        Interstitial.showAd(this, "level_end")
    }

    /**
     * The callbacks only print, which is the output ExampleRun shows.
     */
    override fun onBannerShown(height: Int) = println("onBannerShown($height)")
    override fun onNoBanner() = println("onNoBanner")
    override fun onNoInterstitial() = println("onNoInterstitial")
    override fun onInterstitialShown() = println("onInterstitialShown")
    override fun onInterstitialClosed() = println("onInterstitialClosed")
}

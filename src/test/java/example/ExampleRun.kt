package example

import android.view.ViewGroup
import android.webkit.WebView
import com.zalrotix.android.sdk.bannerview.BannerView
import com.zalrotix.android.sdk.idleFor
import com.zalrotix.android.sdk.interstitial.InterstitialActivity
import com.zalrotix.android.sdk.loadedHtml
import com.zalrotix.android.sdk.postMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.AppState

/**
 * Runs ExampleActivity under Robolectric, plays the Android host's part, and prints what the SDK
 * showed. Not a test: run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleFor(0)
        val banner = host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as BannerView
        val bannerWebView = banner.getChildAt(0) as WebView
        println("banner: " + loadedHtml(bannerWebView))
        idleFor(AppState.timerDuration)
        println("banner: " + loadedHtml(bannerWebView))

        host.onLevelEnd()
        idleFor(0)
        val intent = shadowOf(host).nextStartedActivity
        val interstitial = Robolectric.buildActivity(InterstitialActivity::class.java, intent).setup().get()
        println("interstitial: " + loadedHtml(interstitial.webview))

        // What the page's close button does
        postMessage(interstitial.webview, "close")
        idleFor(0)
    }
}

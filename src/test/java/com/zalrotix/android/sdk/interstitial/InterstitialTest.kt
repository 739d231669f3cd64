/*
 * Robolectric tests of Interstitial. showAd is called on a host activity, the intent it starts is
 * built into a real InterstitialActivity, and the ad page is played through its parent.postMessage
 * bridge. Interstitial and AdSession keep their state across tests, so setUp resets the listener,
 * the visible flag and the stored ads.
 */
package com.zalrotix.android.sdk.interstitial

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.WindowManager
import com.zalrotix.android.sdk.enums.AdType
import com.zalrotix.android.sdk.loadedHtml
import com.zalrotix.android.sdk.postMessage
import com.zalrotix.android.sdk.storeAds
import core.AdSession
import models.AdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.AppState

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callbacks in call order; the tests compare the whole list.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        storeAds(AdConfig(AdType.INTERSTITIAL, ORIENTATION_PORTRAIT, "<a href='p=%PLACEMENT%'>ad</a>"))
        Interstitial.isInterstitialVisible = true
        Interstitial.setEventListener(object : InterstitialListener {
            override fun onNoInterstitial() { events += "none" }
            override fun onInterstitialShown() { events += "shown" }
            override fun onInterstitialClosed() { events += "closed" }
        })
    }

    /** Plays the activity that the last showAd started, as the Android host would. */
    private fun openStarted(): InterstitialActivity {
        // nextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the last call, and gets null if none was started.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(InterstitialActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(InterstitialActivity::class.java, intent).setup().get()
    }

    @Test
    fun showAdOpensFullScreenActivityWithPlacementAndDropsSecondCall() {
        Interstitial.showAd(host, "level end")
        val activity = openStarted()

        // level end is URL-encoded to level+end before it replaces %PLACEMENT%.
        assertEquals("<a href='p=level+end'>ad</a>", loadedHtml(activity.webview))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(listOf("shown"), events)
        // AdSession.isActive is false while the interstitial is up.
        assertFalse(AdSession.isActive)

        Interstitial.showAd(host, "level end")
        // A second call while one is shown starts no second activity.
        assertNull(shadowOf(host).nextStartedActivity)

        // An application context opens it too, as the next ad once this one closes.
        postMessage(activity.webview, "close")
        // Runs what the close message posted to the main looper, so the ad has closed before the
        // next showAd.
        shadowOf(activity.mainLooper).idle()
        Interstitial.showAd(host.application, "level end")
        assertEquals("<a href='p=level+end'>ad</a>", loadedHtml(openStarted().webview))
    }

    @Test
    fun closeMessageFinishesAndAllowsNextAdWhileOtherInputIsIgnored() {
        Interstitial.showAd(host, "level_end")
        val activity = openStarted()

        postMessage(activity.webview, "resize")
        activity.onBackPressed()
        // Neither an unknown message nor the back button closes the ad.
        assertFalse(activity.isFinishing)

        postMessage(activity.webview, "close")
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("shown", "closed"), events)
        assertTrue(AdSession.isActive)

        Interstitial.showAd(host)
        val next = openStarted()
        // With no placement, the token is replaced by nothing.
        assertEquals("<a href='p='>ad</a>", loadedHtml(next.webview))

        // The session is active again after a close, also with no listener registered.
        Interstitial.setEventListener(null)
        postMessage(next.webview, "close")
        shadowOf(next.mainLooper).idle()
        // Closing must make the session active again, even without a listener.
        assertTrue(AdSession.isActive)
    }

    @Test
    fun noStoredAdForOrientationOrInvalidKeyShowsNothing() {
        storeAds(AdConfig(AdType.INTERSTITIAL, ORIENTATION_LANDSCAPE, "<p>landscape</p>"))
        // Under the default portrait configuration, a landscape-only interstitial does not count.
        assertFalse(Interstitial.canShowAd())
        Interstitial.showAd(host, "level_end")
        assertEquals(listOf("none"), events)
        assertNull(shadowOf(host).nextStartedActivity)

        storeAds(AdConfig(AdType.INTERSTITIAL, ORIENTATION_PORTRAIT, "<p>portrait</p>"))
        assertTrue(Interstitial.canShowAd())
        AppState.appKey = " "
        assertFalse(Interstitial.canShowAd())
        Interstitial.showAd(host)
        // A blank key stops showAd before the no-ad callback, so events still holds only the
        // earlier none.
        assertEquals(listOf("none"), events)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}

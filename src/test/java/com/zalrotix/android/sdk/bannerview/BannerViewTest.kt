/*
 * Robolectric tests of BannerView and SingleBannerManager, driven through the shared AppState, the
 * banner's public calls and the main looper. Each test advances the looper with idleFor, then
 * checks what the banner's WebView last loaded, the banner's visibility and height, and the
 * listener events in order. The xhdpi qualifier makes one dp two pixels.
 */
package com.zalrotix.android.sdk.bannerview

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.zalrotix.android.sdk.enums.AdType
import com.zalrotix.android.sdk.enums.Position
import com.zalrotix.android.sdk.idleFor
import com.zalrotix.android.sdk.loadedHtml
import com.zalrotix.android.sdk.storeAds
import models.AdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import state.AppState

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class BannerViewTest {
    /**
     * first and second match in type, orientation and height, so rotation alternates between them
     * and each reports 50 dp.
     */
    private val first = AdConfig(AdType.BANNER, ORIENTATION_PORTRAIT, "<p>first %PLACEMENT%</p>", 50)
    private val second = AdConfig(AdType.BANNER, ORIENTATION_PORTRAIT, "<p>second %PLACEMENT%</p>", 50)
    /**
     * Listener callbacks in call order; the tests compare the whole list, so an extra or repeated
     * callback fails them.
     */
    private val events = mutableListOf<String>()
    private val listener = object : BannerViewListener {
        override fun onBannerShown(height: Int) { events += "shown $height" }
        override fun onNoBanner() { events += "none" }
    }

    /**
     * Before each test, resets the shared AppState: a valid key, ads enabled, a 10 s rotation, and
     * only first then second. That order matters because findConfig moves each picked ad to the
     * back.
     */
    @Before
    fun setUp() = storeAds(first, second)

    /** A BannerView made in code and laid out in a host activity. */
    private fun banner(): BannerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return BannerView(activity).also {
            it.setEventListener(listener)
            activity.setContentView(it)
        }
    }

    private fun BannerView.webView() = getChildAt(0) as WebView

    @Test
    fun showAdLoadsStoredBannerWithPlacementAtItsHeight() {
        val banner = banner()
        assertTrue(banner.canShowAd())
        banner.showAd("home page")
        // Runs the work the banner posted to the main looper, so the load and the callback have
        // happened before the asserts.
        idleFor(0)

        // The placement is URL-encoded before it replaces %PLACEMENT%, so the space in home page
        // becomes +.
        assertEquals("<p>first home+page</p>", loadedHtml(banner.webView()))
        assertEquals(View.VISIBLE, banner.visibility)
        // 50 dp at xhdpi's density of 2 gives 100 px.
        assertEquals(100, banner.layoutParams.height)
        assertEquals(listOf("shown 50"), events)
    }

    @Test
    fun showAdReportsNoBannerAndStopsAtDisabledAdsOrInvalidKey() {
        val banner = banner()
        AppState.isAdDisabled = true
        banner.showAd()
        idleFor(0)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(emptyList<String>(), events)

        AppState.isAdDisabled = false
        AppState.appKey = null
        assertFalse(banner.canShowAd())
        banner.showAd()
        idleFor(0)
        assertEquals(emptyList<String>(), events)

        // storeAds restores a valid key but stores no ads, so only now is onNoBanner reported; the
        // disabled and invalid-key cases above stay silent.
        storeAds()
        assertFalse(banner.canShowAd())
        banner.showAd()
        idleFor(0)
        assertNull(loadedHtml(banner.webView()))
        assertEquals(listOf("none"), events)
    }

    @Test
    fun onlyBannersForTheCurrentOrientationShow() {
        storeAds(first, AdConfig(AdType.BANNER, ORIENTATION_LANDSCAPE, "<p>wide</p>", 32))
        // Switches the test configuration to landscape before the banner is made, so only the
        // landscape ad matches; its html has no token and loads unchanged.
        RuntimeEnvironment.setQualifiers("+land")
        val banner = banner()
        banner.showAd()
        idleFor(0)
        assertEquals("<p>wide</p>", loadedHtml(banner.webView()))
        assertEquals(listOf("shown 32"), events)
    }

    @Test
    fun rotationLoadsNextBannerAndPausesWhileHidden() {
        val banner = banner()
        banner.showAd()
        idleFor(0)
        // After the 10 s rotation, the next ad, second, loads; with no placement the token becomes
        // empty.
        idleFor(10_000)
        assertEquals("<p>second </p>", loadedHtml(banner.webView()))

        idleFor(4_000)
        // Hidden 4 s into the second ad's 10 s, so 6 s remain; the 30 s wait while hidden must
        // load nothing.
        banner.visibility = View.GONE
        idleFor(30_000)
        assertEquals("<p>second </p>", loadedHtml(banner.webView()))
        banner.visibility = View.VISIBLE
        // Once the banner is visible again, the remaining 6 s run out and first loads; events
        // still holds one entry, so a rotation reports no new onBannerShown.
        idleFor(6_000)
        assertEquals("<p>first </p>", loadedHtml(banner.webView()))
        assertEquals(listOf("shown 50"), events)
    }

    @Test
    fun hideAdBlanksViewAndStopsRotation() {
        val banner = banner()
        banner.showAd()
        idleFor(0)
        banner.hideAd()
        idleFor(0)

        assertEquals(View.GONE, banner.visibility)
        // hideAd blanks the WebView, but loadedHtml still returns the last data loaded, so the
        // later check shows that no rotation loaded anything.
        assertEquals("about:blank", shadowOf(banner.webView()).lastLoadedUrl)
        banner.visibility = View.VISIBLE
        idleFor(30_000)
        assertEquals("<p>first </p>", loadedHtml(banner.webView()))
    }

    /** Saves the view's state through a Parcel, as the system does, into a new view with its id. */
    private fun recreate(banner: BannerView): BannerView {
        val states = SparseArray<Parcelable>()
        banner.saveHierarchyState(states)
        (banner.parent as ViewGroup).removeView(banner)
        // The saved state goes through a real Parcel and CREATOR, so its writing and reading must
        // agree field for field.
        val parcel = Parcel.obtain()
        states[banner.id].writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        states.put(banner.id, BannerView.BannerViewSavedState.CREATOR.createFromParcel(parcel))
        return banner().also {
            // The new banner takes the old id, since the saved states are keyed by view id.
            it.id = banner.id
            it.restoreHierarchyState(states)
        }
    }

    @Test
    fun restoredBannerReloadsWithHeightAndRemainingTimeWhileHiddenStaysHidden() {
        val banner = banner()
        banner.showAd()
        // Saved 4 s into first's 10 s, leaving 6 s.
        idleFor(4_000)

        val restored = recreate(banner)
        idleFor(0)
        assertEquals("<p>first </p>", loadedHtml(restored.webView()))
        assertEquals(View.VISIBLE, restored.visibility)
        assertEquals(100, restored.layoutParams.height)
        // The rotation resumes from the saved 6 s: the banner still shows first at 5 s and second
        // at 6 s.
        idleFor(5_000)
        assertEquals("<p>first </p>", loadedHtml(restored.webView()))
        idleFor(1_000)
        assertEquals("<p>second </p>", loadedHtml(restored.webView()))

        restored.hideAd()
        idleFor(0)
        val hidden = recreate(restored)
        idleFor(0)
        assertEquals(View.GONE, hidden.visibility)
        // A banner saved while hidden comes back hidden and loads nothing.
        assertNull(loadedHtml(hidden.webView()))
    }

    @Test
    fun managerPinsOneBannerTopOrBottomAndHideTakesItOff() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = screen.get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val manager = SingleBannerManager(activity, listener)
        assertTrue(manager.canShowAd())

        manager.showBanner(Position.TOP, "home")
        idleFor(0)
        // The manager adds its banner as the first child of the content view, pinned by
        // FrameLayout gravity.
        val banner = content.getChildAt(0) as BannerView
        assertEquals(Gravity.TOP, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("<p>first home</p>", loadedHtml(banner.webView()))

        manager.hideBanner()
        idleFor(0)
        assertEquals(0, content.childCount)

        manager.showBanner(Position.BOTTOM, "home")
        idleFor(0)
        // Showing again reuses the same banner instance and moves it to the bottom; onBannerShown
        // is reported for each show.
        assertEquals(banner, content.getChildAt(0))
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(listOf("shown 50", "shown 50"), events)

        // A recreated screen gets a banner of its own, so the destroyed activity is not kept.
        val recreated = screen.recreate().get()
        SingleBannerManager(recreated, listener).showBanner(Position.TOP, "home")
        idleFor(0)
        assertSame(recreated, recreated.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).context)
        SingleBannerManager(recreated, listener).hideBanner()
        idleFor(0)
    }

    @Test
    fun managerReportsNoBannerAndIgnoresInvalidKey() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val manager = SingleBannerManager(activity, listener)

        // A blank key is invalid, so nothing is added and no callback comes.
        AppState.appKey = ""
        assertFalse(manager.canShowAd())
        manager.showBanner(Position.BOTTOM, "home")
        idleFor(0)
        assertEquals(0, content.childCount)
        assertEquals(emptyList<String>(), events)

        storeAds()
        manager.showBanner(Position.BOTTOM, "home")
        idleFor(0)
        assertEquals(0, content.childCount)
        assertEquals(listOf("none"), events)
    }
}

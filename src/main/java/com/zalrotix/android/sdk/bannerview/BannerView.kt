/*
 * Shows a banner ad in a WebView inside a LinearLayout. The view starts hidden and appears when
 * showAd finds a banner config for the current orientation. Showing puts the placement into the
 * HTML, sizes the view from the config height in dp, and starts a RotationTimer; when that timer
 * finishes it runs the show path again, which swaps in the next banner. The isBannerViewNotVisible
 * flag, together with AppState.setAdShowing, decides whether a call from the app goes ahead, and
 * hideAd and detaching from the window reset both. Saved state holds the HTML, the height, the
 * flag and the time left on the timer, so a recreated view reloads the same banner and resumes its
 * timer.
 */
package com.zalrotix.android.sdk.bannerview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.annotation.Keep
import binding.ViewBinder
import com.zalrotix.android.sdk.R
import com.zalrotix.android.sdk.enums.AdType
import core.AdHelper
import core.AdRequester
import core.AdSession
import core.Logger
import core.RotationTimer
import state.AppState

@Keep
class BannerView : LinearLayout {

    private val tag = "BannerView"
    private var placement = ""

    /**
     * The parcel constructor must read the fields in the same order that writeToParcel writes
     * them: string, string, long, int.
     */
    class BannerViewSavedState : BaseSavedState {
        private var visibilityState: String? = null
        private var bannerData: String? = null
        /**
         * The value -11L marks that no remaining time was saved; startBannerRotation only applies
         * a saved time that differs from it.
         */
        private var remainingTime = -11L
        private var adHeight = 0

        constructor(superState: Parcelable?) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            visibilityState = parcel.readString()
            bannerData = parcel.readString()
            remainingTime = parcel.readLong()
            adHeight = parcel.readInt()
        }

        fun getVisibilityState() = visibilityState
        fun setVisibilityState(visibilityState: String?) {
            this.visibilityState = visibilityState
        }

        fun getBannerData() = bannerData
        fun setBannerData(bannerData: String?) {
            this.bannerData = bannerData
        }

        fun getRemainingTime() = remainingTime
        fun setRemainingTime(remainingTime: Long) {
            this.remainingTime = remainingTime
        }

        fun getAdHeight() = adHeight
        fun setAdHeight(adHeight: Int) {
            this.adHeight = adHeight
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(visibilityState)
            out.writeString(bannerData)
            out.writeLong(remainingTime)
            out.writeInt(adHeight)
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<BannerViewSavedState> =
                object : Parcelable.Creator<BannerViewSavedState> {
                    override fun createFromParcel(parcel: Parcel) = BannerViewSavedState(parcel)
                    override fun newArray(size: Int): Array<BannerViewSavedState?> = arrayOfNulls(size)
                }
        }
    }

    private var bannerViewListener: BannerViewListener? = null
    private var bannerViewInternalListener: BannerViewInternalListener? = null
    /**
     * True while no banner is shown; while it is false, showAdInternal ignores calls from the app
     * and acts only on timer calls.
     */
    private var isBannerViewNotVisible = true
    private var bannerWebView: WebView? = null
    /**
     * Holds the raw HTML with the %PLACEMENT% token still in it, so a restore can put in the
     * placement again before loading.
     */
    private var bannerDataForState = ""
    private var remainingTimeFromState = -11L
    private var rotationTimer: RotationTimer? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    /**
     * Runs for all three constructors, so every instance starts GONE until an ad loads. In edit
     * mode the WebView is not looked up, so a layout preview never touches WebView settings.
     */
    init {
        ViewBinder().bind(this)
        inflate(context, R.layout.banner_view, this)
        visibility = View.GONE

        if (!isInEditMode) {
            bannerWebView = findViewById(R.id.bannerWebView)
            bannerWebView?.apply {
                settings.javaScriptEnabled = true
                isScrollContainer = false
                settings.domStorageEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                setBackgroundColor(Color.TRANSPARENT)
                // Returning true only for ACTION_MOVE consumes drag moves so the page cannot be
                // scrolled, while down and up events still reach the WebView.
                setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
            }
        }
    }

    private var adHeightState = 0

    /**
     * Reloads the banner saved in state. The work is posted so it runs once the view has layout
     * params. It reuses the saved HTML and pixel height, then restarts rotation with restoreState
     * so the saved remaining time is applied.
     */
    private fun handleStateChangeBanner() {
        post {
            if (bannerDataForState.isEmpty()) return@post
            bannerWebView?.loadDataWithBaseURL(
                "https://www.banner-host.example",
                bannerDataForState.replace("%PLACEMENT%", AdHelper.encodePlacement(placement).toString()),
                "text/html",
                "utf-8",
                null
            )
            // The params are assigned back to layoutParams so the new size triggers a relayout.
            val params = layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = adHeightState
            layoutParams = params
            this.visibility = VISIBLE
            startBannerRotation(restoreState = true)
        }
    }

    private fun pauseBannerRotation() {
        rotationTimer?.pause()
    }

    /**
     * A call from the app goes ahead only when no banner is showing; a timer call always goes
     * ahead to replace the banner. If a config is found, the banner is shown and rotation starts.
     * If none is found, rotation stops and onNoBanner fires. If canShowAd fails, an app call gets
     * onNoBanner and a timer call starts the timer again.
     */
    private fun showAdInternal(isTimerCall: Boolean) {
        try {
            if (isBannerViewNotVisible || isTimerCall) {
                // The duration is refreshed before startBannerRotation builds the new timer,
                // because that timer reads TIMER_DURATION through getTimerDuration.
                TIMER_DURATION = AppState.timerDuration
                // The old timer is stopped so that two timers never fire showAdInternal.
                if (rotationTimer != null) stopBannerRotation()

                if (canShowAd()) {
                    val orientation = AdHelper.getOrientation()
                    val adData = AdRequester().findConfig(orientation, AdType.BANNER)
                    // Kept for onSaveInstanceState; it becomes empty when no config is found, so a
                    // later restore skips reloading.
                    bannerDataForState = adData?.html ?: ""

                    if (adData != null) {
                        isBannerViewNotVisible = false
                        AppState.setAdShowing(true)

                        val adHtml = bannerDataForState.replace(
                            "%PLACEMENT%", AdHelper.encodePlacement(placement).toString()
                        )

                        // The WebView and layout work is posted to the view's thread, so
                        // startBannerRotation below runs before the banner is loaded.
                        post {
                            bannerWebView?.loadDataWithBaseURL(
                                "https://www.banner-host.example",
                                adHtml,
                                "text/html",
                                "utf-8",
                                null
                            )

                            // Converts dp to px, for example 50 dp at density 2.0 gives 100 px;
                            // the result is also stored for state saving and updateViewLayout.
                            adHeightState = (adData.height * resources.displayMetrics.density).toInt()
                            val params = layoutParams
                            params.height = (adData.height * resources.displayMetrics.density).toInt()
                            layoutParams = params
                            visibility = VISIBLE
                            // Only the first show from the app reports to the listener, and it
                            // passes the height in dp; rotations stay silent.
                            if (!isTimerCall) bannerViewListener?.onBannerShown(adData.height)

                            // Measure and lay out the view at the banner's height
                            val displayMetrics = resources.displayMetrics
                            val predefinedScreenWidth = displayMetrics.widthPixels
                            val predefinedScreenHeight = displayMetrics.heightPixels
                            val screenHeight = predefinedScreenHeight

                            measure(
                                MeasureSpec.makeMeasureSpec(predefinedScreenWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(dpToPx(adData.height.toFloat()), MeasureSpec.EXACTLY)
                            )
                            layout(0, screenHeight - dpToPx(adData.height.toFloat()), predefinedScreenWidth, screenHeight)
                            requestLayout()

                            measure(
                                MeasureSpec.makeMeasureSpec(predefinedScreenWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(dpToPx(adData.height.toFloat()), MeasureSpec.EXACTLY)
                            )
                            layout(0, 0, predefinedScreenWidth, dpToPx(adData.height.toFloat()))
                            requestLayout()
                        }

                        startBannerRotation()
                    } else {
                        stopBannerRotation()
                        // Posting to the main looper makes the callback run on the main thread,
                        // whatever thread showAdInternal ran on.
                        if (!isTimerCall) Handler(Looper.getMainLooper()).post { bannerViewListener?.onNoBanner() }
                    }
                } else {
                    if (!isTimerCall) Handler(Looper.getMainLooper()).post { bannerViewListener?.onNoBanner() }
                    else startBannerRotation()
                }
            } else {
                Logger.log(tag, "Ignored")
            }
        } catch (e: Exception) {
            Logger.log(tag, e.toString())
            stopBannerRotation()
            // A failed rotation keeps the banner that is showing and tries again later.
            if (!isTimerCall) Handler(Looper.getMainLooper()).post { bannerViewListener?.onNoBanner() }
            else startBannerRotation()
            // After a failed call from the app the flag stays true, so the next showAd tries
            // again; after a failed timer call it stays false, matching the banner that is still
            // shown.
            isBannerViewNotVisible = !isTimerCall
        }
    }

    /**
     * The result is truncated toward zero, for example 50 dp at density 2.625 gives 131.25, which
     * becomes 131 px.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    private fun stopBannerRotation() {
        rotationTimer?.stop()
    }

    /**
     * Needs a valid app key and at least one banner config for the current orientation; it builds
     * a new AdRequester on every call.
     */
    @Keep
    fun canShowAd(): Boolean {
        if (AdHelper.isInvalid(AppState.appKey)) return false
        val orientation = AdHelper.getOrientation()
        return AdRequester().countAds(orientation, AdType.BANNER) > 0
    }

    /**
     * True when a banner is showing but no timer exists yet.
     */
    internal fun checkStartRotationTimer(): Boolean = !isBannerViewNotVisible && rotationTimer == null

    @Keep
    fun hideAd() {
        if (AdHelper.isInvalid(AppState.appKey)) return
        Logger.log(tag, "hideAd:CALLED")
        Handler(Looper.getMainLooper()).post {
            bannerViewInternalListener?.onBannerHidden()
            visibility = GONE
            bannerWebView?.loadUrl("about:blank")
            isBannerViewNotVisible = true
            AppState.setAdShowing(false)
            stopBannerRotation()
        }
    }

    internal fun isBannerViewNotVisible() = isBannerViewNotVisible
    internal fun isShowing() = !isBannerViewNotVisible

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.log(tag, "onCreate")
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Re-measure and lay out once the current message has been handled
        Handler().postDelayed({
            val displayMetrics = resources.displayMetrics
            val predefinedScreenWidth = displayMetrics.widthPixels
            val predefinedScreenHeight = displayMetrics.heightPixels
            val screenHeight = predefinedScreenHeight
            val height = 0
            measure(
                MeasureSpec.makeMeasureSpec(predefinedScreenWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx( 0f), MeasureSpec.EXACTLY)
            )
            layout(0, screenHeight - dpToPx(height.toFloat()), predefinedScreenWidth, screenHeight)
            requestLayout()
        }, 0)
    }

    /**
     * Resets the flag, the visibility, the timer and AppState right away, but does not clear the
     * WebView or call either listener.
     */
    override fun onDetachedFromWindow() {
        Logger.log(tag, "onDestroy")
        isBannerViewNotVisible = true
        visibility = GONE
        stopBannerRotation()
        AppState.setAdShowing(false)
        super.onDetachedFromWindow()
    }

    /**
     * The non-null assertions rely on onSaveInstanceState, which always writes both strings; a
     * banner that was showing is loaded again through handleStateChangeBanner.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is BannerViewSavedState) {
            super.onRestoreInstanceState(state.superState)
            isBannerViewNotVisible = state.getVisibilityState()!! == "TRUE"
            bannerDataForState = state.getBannerData()!!
            remainingTimeFromState = state.getRemainingTime()
            adHeightState = state.getAdHeight()
            if (!isBannerViewNotVisible) handleStateChangeBanner()
        } else super.onRestoreInstanceState(state)
    }

    /**
     * Saves -11L as the remaining time when no timer exists, which tells a restore to start a
     * full-length timer.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return BannerViewSavedState(super.onSaveInstanceState()).apply {
            setVisibilityState(if (isBannerViewNotVisible) "TRUE" else "FALSE")
            setBannerData(bannerDataForState)
            setAdHeight(adHeightState)
            setRemainingTime(rotationTimer?.getRemainingTime() ?: -11L)
        }
    }

    /**
     * Becoming VISIBLE resumes the existing timer only while a banner is shown. INVISIBLE pauses
     * both the timer and AdSession. GONE, which hideAd also sets, pauses only the timer.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        when (visibility) {
            VISIBLE -> {
                if (!isBannerViewNotVisible) {
                    // With no timer this only logs; it never creates one.
                    rotationTimer?.start() ?: Logger.log(tag, "Ignore-onResume")
                }
                AdSession.resume()
            }
            INVISIBLE -> {
                pauseBannerRotation()
                AdSession.pause()
            }
            GONE -> pauseBannerRotation()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    internal fun setBannerViewNotVisible(isBannerViewNotVisible: Boolean) {
        this.isBannerViewNotVisible = isBannerViewNotVisible
    }

    @Keep
    fun setEventListener(bannerViewListener: BannerViewListener?) {
        this.bannerViewListener = bannerViewListener
    }

    internal fun setInternalEventListener(bannerViewInternalListener: BannerViewInternalListener) {
        this.bannerViewInternalListener = bannerViewInternalListener
    }

    @Keep
    fun showAd(placementId: String) {
        if (AdHelper.isInvalid(AppState.appKey)) return
        if (AppState.isAdDisabled) return
        this.placement = placementId
        showAdInternal(isTimerCall = false)
    }

    /**
     * Always replaces rotationTimer with a new timer that ticks every 1000 ms for TIMER_DURATION.
     * onFinish calls showAdInternal as a timer call, which starts a new timer, so rotation goes on
     * until it is stopped.
     */
    internal fun startBannerRotation(restoreState: Boolean = false) {
        rotationTimer = object : RotationTimer(getTimerDuration(), TIMER_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                Logger.log(tag, "Banner onTimerTick $millisUntilFinished")
            }
            override fun onFinish() {
                showAdInternal(isTimerCall = true)
                Logger.log(tag, "Banner onTimerFinish")
            }
        }
        // Only a restore with a saved time shortens the first cycle; for example 12000 left means
        // the next banner comes after about 12 s.
        if (restoreState && remainingTimeFromState != -11L) rotationTimer?.setRemainingTime(remainingTimeFromState)
        rotationTimer?.start()
    }

    /**
     * Every child update is forced to the stored banner height in px, whatever height the caller
     * passed.
     */
    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        params.height = adHeightState
        super.updateViewLayout(view, params)
    }

    /**
     * Clears the placement, so the %PLACEMENT% token is replaced with the encoding of an empty
     * placement.
     */
    @Keep
    fun showAd() {
        if (AdHelper.isInvalid(AppState.appKey)) return
        if (AppState.isAdDisabled) return

        placement = ""
        showAdInternal(isTimerCall = false)
    }


    /**
     * TIMER_DURATION is shared by every BannerView, and each show from the app or the timer sets
     * it again from AppState.
     */
    companion object {
        const val TIMER_INTERVAL = 1000L
        var TIMER_DURATION: Long = AppState.timerDuration
        @JvmName("getTimerDuration")
        fun getTimerDuration() = TIMER_DURATION
    }
}

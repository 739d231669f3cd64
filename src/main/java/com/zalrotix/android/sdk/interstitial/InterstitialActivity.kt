/*
 * Full-screen activity that renders an interstitial's HTML in a WebView and closes itself when the
 * page asks. onCreate locks orientation, sets up the WebView and a JavaScript bridge named parent,
 * then calls loadAd with the placement extra. loadAd either marks AdSession inactive and posts
 * loadAdHtml to the main thread, or, when no ad fits or an exception is thrown, posts a
 * no-interstitial callback, sets Interstitial.isInterstitialVisible back to true and finishes. The
 * page's postMessage("close") fires the closed callback, reactivates the session, reopens the gate
 * and finishes. onPause and onResume pass through to AdSession.
 */
package com.zalrotix.android.sdk.interstitial

import models.AdConfig
import core.AdHelper
import core.AdRequester
import core.AdSession
import core.Logger

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalrotix.android.sdk.R
import com.zalrotix.android.sdk.enums.AdType

class InterstitialActivity : Activity() {
    lateinit var webview: WebView
    lateinit var webViewClient: WebViewClient
    var placement: String? = ""
    val logTag = 'I'.toString() + "nterstitialActivity".toString()

    /**
     * Unlike Interstitial.canShowAd, this does not check the app key; it only counts interstitials
     * for the current orientation.
     */
    fun canShowAd(): Boolean {

        val orientation = AdHelper.getOrientation()
        return AdRequester().countAds(orientation, AdType.INTERSTITIAL) > 0
    }

    /**
     * True when the Unity player class can be loaded through reflection, which decides whether the
     * close handler schedules an extra onResume.
     */
    fun isUnityPresent(): Boolean {
        var isUnityPresent = true
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
        } catch (e: ClassNotFoundException) {
            isUnityPresent = false
        }

        return isUnityPresent
    }

    fun loadAd(placement: String) {
        try {
            if (this.canShowAd()) {
                val orientation = AdHelper.getOrientation()
                val adType = AdType.INTERSTITIAL
                // findConfig returns a nullable config, so a count above zero alone does not
                // guarantee one; null is handled below as no ad available.
                val adConfig = AdRequester().findConfig(orientation, adType)
                Logger.log(
                    this.logTag,
                    adConfig?.html?.replace(
                        "%PLACEMENT%",
                        AdHelper.encodePlacement(placement).toString()
                    )
                )
                if (adConfig != null) {
                    // The session is inactive while the ad is on screen. The close handler
                    // reactivates it.
                    AdSession.isActive = false
                    val activity = this
                    // The load runs on a later main-looper turn, after onCreate has returned.
                    Handler(Looper.getMainLooper()).post {
                        loadAdHtml(
                            activity,
                            adConfig,
                            placement
                        )
                    }
                    return
                } else {
                    // In each failure path the callback is posted, but the gate reset and finish
                    // happen at once, so the listener hears of the failure after this activity is
                    // already finishing.
                    Handler(Looper.getMainLooper()).post { this.notifyNoAdAvailable() }
                    Interstitial.isInterstitialVisible = true
                    this.finish()
                    return
                }
            } else {
                Handler(Looper.getMainLooper()).post { this.notifyNoAdNotShowable() }
                Interstitial.isInterstitialVisible = true
                this.finish()
            }
        } catch (e: Exception) {
            Handler(Looper.getMainLooper()).post { this.notifyNoAdOnError() }
            Interstitial.isInterstitialVisible = true
            this.finish()
        }

    }

    /**
     * Back presses are ignored without calling super, so this screen does not close on the back
     * key.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Landscape maps to sensor landscape. Anything else
        // locks to sensor portrait.
        requestedOrientation =
            if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        super.onCreate(savedInstanceState)
        if (actionBar != null) {
            actionBar!!.hide()
        }

        // Full screen hides the status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.interstitial)
        placement = this.intent.getStringExtra("placement")
        webview = this.findViewById(R.id.webView)
        webViewClient = WebViewClient()
        webview.getSettings().javaScriptEnabled = true
        webview.isScrollContainer = false
        webview.getSettings().domStorageEnabled = true
        webview.setBackgroundColor(Color.BLACK)
        webview.getSettings().javaScriptCanOpenWindowsAutomatically = true
        webview.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(stringCommand: String) {
                // Any other message from the page is ignored.
                if (stringCommand == "close") {
                    val handler = Handler(Looper.getMainLooper())
                    // Posted to the main looper because JavaScript interface methods run on a
                    // WebView background thread, not the UI thread.
                    handler.post { this.notifyInterstitialClosed() }
                    // With Unity loaded, onResume is called on this activity one second later,
                    // which also runs AdSession.resume().
                    if (isUnityPresent()) {
                        val activity = this@InterstitialActivity
                        handler.postDelayed({ this.resumeActivity(activity) }, 1000L)
                    }

                    Interstitial.isInterstitialVisible = true
                    finish()
                }

            }

            private fun resumeActivity(activity: InterstitialActivity) {
                activity.onResume()
            }

            private fun notifyInterstitialClosed() {
                Interstitial.interstitialListener?.onInterstitialClosed()
                AdSession.isActive = true

            }
        }, "parent")
        webview.setOnTouchListener { v, event ->
            isMoveEvent(v, event)
        }
        // toString turns a missing extra into the text "null" rather than an empty placement.
        this.loadAd(this.placement.toString())
    }

    private fun loadAdHtml(activity: InterstitialActivity, adConfig: AdConfig, placement: String) {
        // Null base and history URLs; %PLACEMENT% in the config's HTML is replaced with the
        // encoded placement before loading. The shown callback fires as soon as the load is
        // requested, not when the page finishes.
        activity.webview.loadDataWithBaseURL(
            null,
            adConfig.html.replace(
                "%PLACEMENT%",
                AdHelper.encodePlacement(placement).toString()
            ), "text/html", "utf-8", null
        )
        Interstitial.interstitialListener?.onInterstitialShown()
    }

    private fun notifyNoAdAvailable() {
        Interstitial.interstitialListener?.onNoInterstitial()
    }

    private fun notifyNoAdNotShowable() {
        Interstitial.interstitialListener?.onNoInterstitial()
    }

    private fun notifyNoAdOnError() {
        Interstitial.interstitialListener?.onNoInterstitial()
    }

    override fun onPause() {
        super.onPause()
        AdSession.pause() }

    override fun onResume() {
        super.onResume()
        AdSession.resume() }

    companion object {

        // Consumes move events so the ad content cannot be scrolled
        fun isMoveEvent(view: View?, event: MotionEvent): Boolean {
            // All other actions return false, so taps still reach
            // the page.
            return event.action == MotionEvent.ACTION_MOVE
        }
    }
}

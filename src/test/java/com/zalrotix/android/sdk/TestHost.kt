package com.zalrotix.android.sdk

import android.os.Looper
import android.webkit.WebView
import models.AdConfig
import org.robolectric.Shadows.shadowOf
import state.AppState
import java.time.Duration

/**
 * The host app's part in the tests: a valid app key, ads enabled, and only the given ads stored.
 */
fun storeAds(vararg ads: AdConfig) {
    AppState.appKey = "host-app-key"
    AppState.isAdDisabled = false
    AppState.timerDuration = 10_000L
    AppState.ads.clear()
    AppState.ads += ads
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun loadedHtml(webView: WebView): String? = shadowOf(webView).lastLoadDataWithBaseURL?.data

/** What the ad page does with parent.postMessage(message). */
fun postMessage(webView: WebView, message: String) {
    val parent = shadowOf(webView).getJavascriptInterface("parent")
    parent.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(parent, message)
}

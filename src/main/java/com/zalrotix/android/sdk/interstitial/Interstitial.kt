/*
 * Starts the full-screen interstitial activity when the app key is valid and at least one
 * interstitial exists for the current orientation, and tells the shared listener when none does.
 * isInterstitialVisible acts as a gate: showAd sets it to false before launching
 * InterstitialActivity, and that activity sets it back to true when it closes or fails. Calls made
 * while one is open therefore start nothing and report nothing.
 */
package com.zalrotix.android.sdk.interstitial

import state.AppState
import core.AdHelper
import core.AdRequester
import core.Logger

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import com.zalrotix.android.sdk.enums.AdType

@Keep
class Interstitial {
    companion object {
        private const val TAG = "Interstitial"
         /**
          * Shared listener read by InterstitialActivity for shown, closed and no-ad events; while
          * it is null those events are dropped.
          */
         var interstitialListener: InterstitialListener? = null
         var isInterstitialVisible = true

        @Keep
        @JvmStatic
        fun canShowAd(): Boolean {

            val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
            if (adHelperInvalid) {
                return false
            }
            val orientation = AdHelper.getOrientation()
            return AdRequester().countAds(orientation, AdType.INTERSTITIAL) > 0
        }
        @Keep
        @JvmStatic fun setEventListener(interstitialListener: InterstitialListener?) {
            this.interstitialListener = interstitialListener
        }
        @Keep
        @JvmStatic fun showAd(context: Context, placementId: String) {
            val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
            if (adHelperInvalid) {
                return
            }

            if (canShowAd()) {
                // A launch already in progress makes this call a silent no-op, with no listener
                // callback.
                if (isInterstitialVisible) {
                    isInterstitialVisible = false
                    val intent = Intent(context, InterstitialActivity::class.java)
                    intent.putExtra("placement", placementId)
                    // A context that is no activity may only start one in a task of its own.
                    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            } else {
                Logger.log(TAG, "Ignored")
                interstitialListener?.onNoInterstitial()
            }
        }
        @Keep
        @JvmStatic fun showAd(context: Context) {
            val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
            if (adHelperInvalid) {
                return
            }

            if (canShowAd()) {
                if (isInterstitialVisible) {
                    isInterstitialVisible = false
                    val intent = Intent(context, InterstitialActivity::class.java)
                    // Same launch as the overload above, with an empty placement extra.
                    intent.putExtra("placement", "")
                    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            } else {
                Logger.log(TAG, "Ignored")
                interstitialListener?.onNoInterstitial()
            }
        }
    }


}

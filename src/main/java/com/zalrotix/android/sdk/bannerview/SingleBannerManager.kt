/*
 * Shows one banner ad at the top or bottom of an activity's content view and passes its events on
 * to the caller's listener. showBanner checks the app key, then runs createAdView on the UI
 * thread. createAdView reuses or makes the shared banner view, attaches it to the content root and
 * asks it to show the given placement. The manager registers itself as the view's listener: shown
 * and no-banner events go straight to mListener, while a hidden event makes it detach the view
 * from its parent. canShowAd and hideBanner only act when AdHelper judges the app key valid.
 */
package com.zalrotix.android.sdk.bannerview

import state.AppState
import core.AdHelper
import core.AdRequester
import core.Logger

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.zalrotix.android.sdk.enums.AdType
import com.zalrotix.android.sdk.enums.Position

@Keep
class SingleBannerManager(private val activity: Activity, private val mListener: BannerViewListener) : BannerViewListener, BannerViewInternalListener {
    /**
     * Kept in the companion, so every manager of one activity shares one banner view. It is created
     * with that activity and made again for a manager of another one, so a recreated screen never
     * gets the view of its finished one, and that one is let go.
     */
    companion object {
        private var mBannerView: BannerView? = null

    }

    private fun createAdView(position: Position, placementId: String) {
        // Identity check: a null view, or one built on another activity, is replaced by a fresh
        // view for this activity.
        if (mBannerView?.context !== activity) {
            mBannerView = BannerView(activity)
        }

        val bannerView = mBannerView
        if(bannerView?.canShowAd() == true){
            // A view already on screen is left as it is, so a second showBanner call does not
            // restart the ad.
            if (!bannerView.isShowing()){
                bannerView.setEventListener(this)
                bannerView.setInternalEventListener(this)
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
                // Looks under the content root for a child with the banner's id, to learn whether
                // the view is still attached from an earlier show.
                val findChildView = AdHelper.findChildView(rootView, bannerView.id)
                if (findChildView == null){
                    rootView.addView(bannerView, -1, getLayoutParams(position))
                    bannerView.showAd(placementId)
                } else {
                    // An Android view can have only one parent, so it is detached before being
                    // added again; adding it while still attached would throw.
                    if (bannerView.parent != null) {
                        (bannerView.parent as ViewGroup).removeView(bannerView)
                    }
                    rootView.addView(bannerView, -1, getLayoutParams(position))
                    bannerView.showAd(placementId)
                }
            } else {
                Logger.log("SingleBannerManager", "createAdView-IGNORED")
            }
        } else {
            Logger.log("SingleBannerManager", "onNoBanner-EMITTED")
            mListener.onNoBanner()
        }

    }

    private fun getLayoutParams(position: Position): FrameLayout.LayoutParams {
        // Full width, height wrapping content. Only BOTTOM gets bottom gravity,
        // so any position other than BOTTOM places the banner at the top.
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return if (position == Position.BOTTOM) {
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams
        } else {
            layoutParams.gravity = Gravity.TOP
            layoutParams
        }
    }

    /**
     * Runs on the UI thread, as changes to the view hierarchy must; the as? cast skips the removal
     * when the view is null or has no parent.
     */
    private fun removeAdView() {
        activity.runOnUiThread {
            val bannerView = mBannerView
            (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
        }
    }


    @Keep
    fun canShowAd(): Boolean {
        val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
        if (adHelperInvalid) {
            return false
        }

        val orientation = AdHelper.getOrientation()
        // True when at least one banner is counted for the current orientation.
        return AdRequester().countAds(orientation, AdType.BANNER) > 0
    }
    @Keep
    fun hideBanner(){
        val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
        if (!adHelperInvalid) {
            mBannerView?.hideAd()
        }

    }

    override fun onBannerHidden() {
        removeAdView()
    }

    override fun onBannerShown(height: Int) {
        mListener.onBannerShown(height)
    }

    override fun onNoBanner() {
        mListener.onNoBanner()
    }
    @Keep
    fun showBanner(position: Position, placementId: String) {
        val adHelperInvalid = AdHelper.isInvalid(AppState.appKey)
        if (adHelperInvalid) {
            return
        }
        activity.runOnUiThread {
            createAdView(position, placementId)
        }
    }


}

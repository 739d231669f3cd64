package core

import com.zalrotix.android.sdk.enums.AdType
import models.AdConfig
import state.AppState

/**
 * Picks from the stored ads in AppState.
 */
class AdRequester {
    fun countAds(orientation: Int, type: AdType) =
        AppState.ads.count { it.orientation == orientation && it.type == type }

    /**
     * The first stored ad that matches; it moves to the back of the list, so the matching ads are
     * handed out in turn.
     */
    fun findConfig(orientation: Int, type: AdType): AdConfig? {
        val config = AppState.ads.firstOrNull { it.orientation == orientation && it.type == type } ?: return null
        AppState.ads.remove(config)
        AppState.ads.add(config)
        return config
    }
}

package state

import models.AdConfig

object AppState {
    var appKey: String? = null
    /**
     * How long a banner shows before the next one rotates in, in ms.
     */
    var timerDuration = 30_000L
    var isAdDisabled = false
    /**
     * The ads handed in by the host app, as the ad network delivers them.
     */
    val ads = mutableListOf<AdConfig>()
    private var isAdShowing = false

    fun setAdShowing(isAdShowing: Boolean) {
        this.isAdShowing = isAdShowing
    }
}

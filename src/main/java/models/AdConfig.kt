package models

import com.zalrotix.android.sdk.enums.AdType

/**
 * A stored ad as the ad network delivers it. orientation is a Configuration.ORIENTATION_* value,
 * html holds a %PLACEMENT% token, and height is the banner's height in dp.
 */
data class AdConfig(val type: AdType, val orientation: Int, val html: String, val height: Int = 0)

/*
 * Where a banner is pinned; the tests expect the matching Gravity values.
 */
package com.zalrotix.android.sdk.enums

import androidx.annotation.Keep

@Keep
enum class Position {
    TOP,
    BOTTOM
}

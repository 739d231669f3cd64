package core

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import java.net.URLEncoder

object AdHelper {
    /**
     * A missing or blank app key is invalid, and then no ad shows.
     */
    fun isInvalid(appKey: String?) = appKey.isNullOrBlank()

    /**
     * The device's current Configuration.ORIENTATION_* value.
     */
    fun getOrientation() = Resources.getSystem().configuration.orientation

    /**
     * URL-encoded, so the placement is safe to put into the ad page's HTML, script or links.
     */
    fun encodePlacement(placement: String): String = URLEncoder.encode(placement, "UTF-8")

    /**
     * The direct child of viewGroup with the given id, or null.
     */
    fun findChildView(viewGroup: ViewGroup, id: Int): View? =
        (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }.firstOrNull { it.id == id }
}

package binding

import android.view.View

class ViewBinder {
    /**
     * Gives a view without an id a new one, so it can be found among its parent's children.
     */
    fun bind(view: View) {
        if (view.id == View.NO_ID) view.id = View.generateViewId()
    }
}

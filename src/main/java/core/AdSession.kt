package core

/**
 * isActive is false while a full-screen ad covers the app; the session is paused while the app's
 * ad views are hidden or in the background.
 */
object AdSession {
    var isActive = true
    private var isPaused = false

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }
}

/*
 * Counts down against an end time on the uptime clock while running, and keeps a stored remaining
 * time while stopped, so getRemainingTime answers in both states. The tick runnable reposts itself
 * until the time is up, calls onTick on each run, and calls onFinish once at zero.
 */
package core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main looper. pause keeps the remaining time, and start resumes from it.
 */
abstract class RotationTimer(duration: Long, private val interval: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var remainingTime = duration
    private var endTime = 0L
    private var isRunning = false

    private val tick = object : Runnable {
        override fun run() {
            val left = getRemainingTime()
            if (left <= 0) {
                stop()
                // stop leaves the old value behind, so it is zeroed here; otherwise a later start
                // would run the full duration again.
                remainingTime = 0
                onFinish()
            } else {
                onTick(left)
                // Never waits past the end: with 2500 left and an interval of 1000 the next tick
                // comes in 1000, and with 400 left it comes in 400.
                handler.postDelayed(this, minOf(interval, left))
            }
        }
    }

    abstract fun onTick(millisUntilFinished: Long)
    abstract fun onFinish()

    fun start() {
        if (isRunning) return
        isRunning = true
        endTime = SystemClock.uptimeMillis() + remainingTime
        handler.postDelayed(tick, minOf(interval, remainingTime))
    }

    fun pause() {
        if (!isRunning) return
        remainingTime = getRemainingTime()
        stop()
    }

    fun stop() {
        handler.removeCallbacks(tick)
        isRunning = false
    }

    fun getRemainingTime() = if (isRunning) endTime - SystemClock.uptimeMillis() else remainingTime

    fun setRemainingTime(remainingTime: Long) {
        this.remainingTime = remainingTime
        if (isRunning) endTime = SystemClock.uptimeMillis() + remainingTime
    }
}

package com.dorbemex.jobflare.jobflare

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A count-down timer with the CountDownTimer API that never skips a tick. onTick runs as soon as
 * the timer starts and then once per interval, each at a fixed offset from the start so delays do
 * not add up: 3000/1000 gives onTick(3000), onTick(2000), onTick(1000), then onFinish at 3000 ms.
 * Everything runs on the main thread; cancel() stops all pending calls, also from inside onTick.
 */
abstract class BetterTimer(private val millisInFuture: Long, private val countDownInterval: Long) {

    private val handler = Handler(Looper.getMainLooper())
    private var startTime = 0L
    private var ticksDone = 0L
    private var cancelled = false

    private val step = object : Runnable {
        override fun run() {
            if (cancelled) return
            val elapsed = ticksDone * countDownInterval
            if (elapsed >= millisInFuture) {
                cancelled = true
                onFinish()
                return
            }
            onTick(millisInFuture - elapsed)
            ticksDone++
            // onTick may have cancelled the timer.
            if (cancelled) return
            // The last step is clamped to the end, so onFinish comes exactly at millisInFuture.
            val next = minOf(ticksDone * countDownInterval, millisInFuture)
            handler.postAtTime(this, startTime + next)
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    /**
     * Starting again restarts the count from the beginning.
     */
    fun start(): BetterTimer {
        handler.removeCallbacks(step)
        cancelled = false
        ticksDone = 0
        startTime = SystemClock.uptimeMillis()
        handler.post(step)
        return this
    }

    fun cancel() {
        cancelled = true
        handler.removeCallbacks(step)
    }
}

// Stand-in for Flashbar's animation builders (com.andrognito.flashbar:flashbar), which no registry serves.
package com.andrognito.flashbar.anim

import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

class FlashAnim private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context) = FlashAnimBuilder(context)
    }
}

class FlashAnimBuilder internal constructor(private val context: Context) {
    fun animateBar() = FlashAnimBarBuilder()

    fun animateIcon() = FlashAnimIconBuilder()
}

/** The bar's enter or exit animation: a fade when alpha() was asked for, otherwise a slide. */
class FlashAnimBarBuilder internal constructor() {
    private var duration = 500L
    private var alpha = false
    private var interpolator: Interpolator? = null

    fun duration(millis: Long) = apply { duration = millis }

    fun alpha() = apply { alpha = true }

    fun overshoot() = apply { interpolator = OvershootInterpolator() }

    fun accelerateDecelerate() = apply { interpolator = AccelerateDecelerateInterpolator() }

    internal fun build(entering: Boolean, fromTop: Boolean): Animation {
        val edge = if (fromTop) -1f else 1f
        val animation = if (alpha) {
            if (entering) AlphaAnimation(0f, 1f) else AlphaAnimation(1f, 0f)
        } else {
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, if (entering) edge else 0f,
                Animation.RELATIVE_TO_SELF, if (entering) 0f else edge
            )
        }
        animation.duration = duration
        animation.fillAfter = !entering
        interpolator?.let { animation.interpolator = it }
        return animation
    }
}

/** The icon's animation: a pulse between two scales, repeated while the bar shows. */
class FlashAnimIconBuilder internal constructor() {
    private var duration = 500L
    private var from = 1f
    private var to = 1f

    fun pulse(from: Float, to: Float) = apply { this.from = from; this.to = to }

    fun duration(millis: Long) = apply { duration = millis }

    internal fun build(): Animation = ScaleAnimation(
        from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = this@FlashAnimIconBuilder.duration
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }
}

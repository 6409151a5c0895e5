// Stand-in for Flashbar (com.andrognito.flashbar:flashbar), which no registry serves: a banner with
// icon, title and message added at the top or bottom of the activity's content. A tap reaches the
// tap listener; dismiss(), or the duration running out, removes it and tells the dismiss listener.
package com.andrognito.flashbar

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.andrognito.flashbar.anim.FlashAnimBarBuilder
import com.andrognito.flashbar.anim.FlashAnimIconBuilder

class Flashbar private constructor(private val builder: Builder) {

    enum class Gravity { TOP, BOTTOM }

    /**
     * Only TIMEOUT and MANUAL ever reach onDismissed in this stub. The library also reports
     * TAP_OUTSIDE and SWIPE when those ways of dismissing are enabled.
     */
    enum class DismissEvent { TIMEOUT, MANUAL, TAP_OUTSIDE, SWIPE }

    /** Accepted for the library's sake; the stand-in does not vibrate. */
    enum class Vibration { SHOW, DISMISS }

    interface OnTapListener {
        fun onTap(flashbar: Flashbar)
    }

    interface OnBarDismissListener {
        fun onDismissing(bar: Flashbar, isSwiping: Boolean)
        /**
         * This stub never calls onDismissProgress, because it has no swipe to dismiss. The library
         * reports swipe progress here while the bar is dragged.
         */
        fun onDismissProgress(bar: Flashbar, progress: Float)
        fun onDismissed(bar: Flashbar, event: DismissEvent)
    }

    class Builder(internal val activity: Activity) {
        internal var gravity = Gravity.BOTTOM
        internal var duration = -1L
        internal var shadow = 0
        internal var title: String? = null
        internal var titleColor: Int? = null
        internal var titleSize = 0f
        internal var message: String? = null
        internal var messageColor: Int? = null
        internal var messageSize = 0f
        internal var showIcon = false
        internal var icon = 0
        internal var iconColor: Int? = null
        internal var iconAnimation: FlashAnimIconBuilder? = null
        internal var background = 0
        internal var tapListener: OnTapListener? = null
        internal var enterAnimation: FlashAnimBarBuilder? = null
        internal var exitAnimation: FlashAnimBarBuilder? = null
        internal var dismissListener: OnBarDismissListener? = null

        fun gravity(gravity: Gravity) = apply { this.gravity = gravity }

        fun duration(duration: Long) = apply { this.duration = duration }

        fun castShadow(shadow: Boolean, strength: Int) = apply { this.shadow = if (shadow) strength else 0 }

        fun title(title: String) = apply { this.title = title }

        fun titleColorRes(colorId: Int) = apply { titleColor = activity.resources.getColor(colorId, activity.theme) }

        fun titleSizeInSp(size: Float) = apply { titleSize = size }

        fun message(message: String) = apply { this.message = message }

        fun messageColorRes(colorId: Int) = apply { messageColor = activity.resources.getColor(colorId, activity.theme) }

        fun messageSizeInSp(size: Float) = apply { messageSize = size }

        fun showIcon() = apply { showIcon = true }

        fun icon(icon: Int) = apply { this.icon = icon }

        fun iconColorFilter(color: Int) = apply { iconColor = color }

        fun iconAnimation(builder: FlashAnimIconBuilder) = apply { iconAnimation = builder }

        fun backgroundDrawable(drawable: Int) = apply { background = drawable }

        fun vibrateOn(vararg vibrate: Vibration) = this

        fun listenBarTaps(listener: OnTapListener) = apply { tapListener = listener }

        fun enterAnimation(builder: FlashAnimBarBuilder) = apply { enterAnimation = builder }

        fun exitAnimation(builder: FlashAnimBarBuilder) = apply { exitAnimation = builder }

        fun barDismissListener(listener: OnBarDismissListener) = apply { dismissListener = listener }

        fun build() = Flashbar(this)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { dismiss(DismissEvent.TIMEOUT) }
    private var bar: LinearLayout? = null
    private var dismissing = false

    fun show() {
        if (bar != null) return
        val activity = builder.activity
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            if (builder.background != 0) setBackgroundResource(builder.background)
            elevation = builder.shadow * density
            isClickable = true
            setOnClickListener { builder.tapListener?.onTap(this@Flashbar) }
        }
        if (builder.showIcon && builder.icon != 0) {
            val icon = ImageView(activity)
            icon.setImageResource(builder.icon)
            builder.iconColor?.let { icon.setColorFilter(it) }
            val size = (32 * density).toInt()
            view.addView(icon, LinearLayout.LayoutParams(size, size).apply { marginEnd = padding })
            builder.iconAnimation?.let { icon.startAnimation(it.build()) }
        }
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        builder.title?.let { texts.addView(textView(it, builder.titleColor, builder.titleSize, Typeface.BOLD)) }
        builder.message?.let { texts.addView(textView(it, builder.messageColor, builder.messageSize, Typeface.NORMAL)) }
        view.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val fromTop = builder.gravity == Gravity.TOP
        val root = activity.findViewById<ViewGroup>(android.R.id.content) as? FrameLayout
            ?: activity.window.decorView as FrameLayout
        val margin = (8 * density).toInt()
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            if (fromTop) android.view.Gravity.TOP else android.view.Gravity.BOTTOM
        ).apply { setMargins(margin, margin, margin, margin) }
        root.addView(view, params)
        bar = view
        builder.enterAnimation?.let { view.startAnimation(it.build(true, fromTop)) }
        if (builder.duration > 0) handler.postDelayed(timeout, builder.duration)
    }

    fun dismiss() = dismiss(DismissEvent.MANUAL)

    private fun dismiss(event: DismissEvent) {
        val view = bar ?: return
        if (dismissing) return
        dismissing = true
        handler.removeCallbacks(timeout)
        // isSwiping is always false in this stub, since no swipe can start a dismissal. In the
        // library it is true when a swipe begins the dismissal.
        builder.dismissListener?.onDismissing(this, false)
        val finish = Runnable {
            view.clearAnimation()
            (view.parent as? ViewGroup)?.removeView(view)
            bar = null
            builder.dismissListener?.onDismissed(this, event)
        }
        val exit = builder.exitAnimation?.build(false, builder.gravity == Gravity.TOP)
        if (exit == null) {
            finish.run()
        } else {
            view.startAnimation(exit)
            handler.postDelayed(finish, exit.duration)
        }
    }

    private fun textView(text: String, color: Int?, sizeSp: Float, style: Int) = TextView(builder.activity).apply {
        this.text = text
        color?.let { setTextColor(it) }
        if (sizeSp > 0) setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTypeface(typeface, style)
    }
}

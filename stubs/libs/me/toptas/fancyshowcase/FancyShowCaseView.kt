// Stand-in for FancyShowCaseView (com.github.faruktoptas:FancyShowCaseView), which no registry serves:
// a dimmed overlay on the activity's decor view with the title text, outlining the focused view.
// A tap plays the exit animation and removes the overlay (removeView), which moves a queue on.
package me.toptas.fancyshowcase

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class FancyShowCaseView private constructor(activity: Activity, builder: Builder) : FrameLayout(activity) {

    class Builder(private val activity: Activity) {
        internal var focusView: View? = null
        internal var title: String? = null
        internal var titleSize = 0
        internal var titleUnit = 0
        internal var titleStyle = 0
        internal var titleGravity = Gravity.CENTER
        internal var focusShape = FocusShape.CIRCLE
        internal var enterAnimation: Animation? = null
        internal var exitAnimation: Animation? = null
        internal var autoTextPosition = false

        fun focusOn(view: View): Builder = apply { focusView = view }

        fun title(title: String): Builder = apply { this.title = title }

        fun titleSize(titleSize: Int, unit: Int): Builder = apply { this.titleSize = titleSize; titleUnit = unit }

        fun titleStyle(style: Int, titleGravity: Int): Builder = apply { titleStyle = style; this.titleGravity = titleGravity }

        fun focusShape(focusShape: FocusShape): Builder = apply { this.focusShape = focusShape }

        /** The stand-in draws no focus animation, so this changes nothing. */
        fun disableFocusAnimation(): Builder = this

        fun enterAnimation(enterAnimation: Animation?): Builder = apply { this.enterAnimation = enterAnimation }

        fun exitAnimation(exitAnimation: Animation?): Builder = apply { this.exitAnimation = exitAnimation }

        fun enableAutoTextPosition(): Builder = apply { autoTextPosition = true }

        fun build() = FancyShowCaseView(activity, this)
    }

    private val decor = activity.window.decorView as ViewGroup
    private val focusView = builder.focusView
    private val focusShape = builder.focusShape
    private val enterAnimation = builder.enterAnimation
    private val exitAnimation = builder.exitAnimation
    private val autoTextPosition = builder.autoTextPosition
    private val density = resources.displayMetrics.density
    private val titleView = TextView(activity)
    private val dimPaint = Paint().apply { color = 0xBB000000.toInt() }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    private var hiding = false
    private var removed = false

    /** Set by FancyShowCaseQueue to show its next step. */
    internal var onRemoved: (() -> Unit)? = null

    init {
        setWillNotDraw(false)
        isClickable = true
        setOnClickListener { hide() }
        titleView.setTextColor(Color.WHITE)
        if (builder.titleStyle != 0) titleView.setTextAppearance(builder.titleStyle)
        if (builder.titleSize > 0) titleView.setTextSize(builder.titleUnit, builder.titleSize.toFloat())
        titleView.gravity = builder.titleGravity
        titleView.text = builder.title
        val padding = (24 * density).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
    }

    fun show() {
        if (parent != null || removed) return
        decor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        enterAnimation?.let { startAnimation(it) }
    }

    /** Takes the overlay off the screen (once) and lets a queue show its next step. */
    fun removeView() {
        if (removed) return
        removed = true
        // Posted: the exit animation's end listener calls this while views are being drawn.
        Handler(Looper.getMainLooper()).post {
            clearAnimation()
            (parent as? ViewGroup)?.removeView(this)
            onRemoved?.invoke()
        }
    }

    /** The exit animation, if any, plays first; its length later the overlay goes in any case. */
    private fun hide() {
        if (hiding) return
        hiding = true
        val exit = exitAnimation
        if (exit == null) {
            removeView()
        } else {
            startAnimation(exit)
            Handler(Looper.getMainLooper()).postDelayed({ removeView() }, exit.duration + 50)
        }
    }

    /** The focused view's bounds in this overlay's coordinates, with a margin, or null. */
    private fun focusRect(): RectF? {
        val view = focusView ?: return null
        if (view.width == 0 && view.height == 0) return null
        val target = IntArray(2)
        val own = IntArray(2)
        view.getLocationInWindow(target)
        getLocationInWindow(own)
        val margin = 8 * density
        val left = (target[0] - own[0]).toFloat()
        val top = (target[1] - own[1]).toFloat()
        return RectF(left - margin, top - margin, left + view.width + margin, top + view.height + margin)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val rect = focusRect() ?: return
        if (!autoTextPosition) return
        // The title goes into the larger space: below the focus when the focus is in the upper half.
        val textHeight = titleView.measuredHeight
        val wanted = if (rect.centerY() < height / 2f) rect.bottom.toInt() else rect.top.toInt() - textHeight
        val y = wanted.coerceIn(0, maxOf(0, height - textHeight))
        titleView.layout(0, y, width, y + textHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val rect = focusRect()
        if (rect == null) {
            canvas.drawRect(0f, 0f, w, h, dimPaint)
            return
        }
        canvas.drawRect(0f, 0f, w, rect.top, dimPaint)
        canvas.drawRect(0f, rect.bottom, w, h, dimPaint)
        canvas.drawRect(0f, rect.top, rect.left, rect.bottom, dimPaint)
        canvas.drawRect(rect.right, rect.top, w, rect.bottom, dimPaint)
        when (focusShape) {
            FocusShape.CIRCLE -> canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, outlinePaint)
            FocusShape.ROUNDED_RECTANGLE -> canvas.drawRoundRect(rect, 12 * density, 12 * density, outlinePaint)
        }
    }
}

/*
 * Draws a white circle and traces four stroked paths inside it, as though a pen were drawing them.
 * The constructor measures each path's length, then an ObjectAnimator drives the "phase" property
 * from 1 to 0 over 3000 ms after a 1000 ms delay. Each animator step calls setPhase, which
 * rebuilds every dash effect from the stored lengths and invalidates, and onDraw strokes all paths
 * with their current paints. Every coordinate is a fraction of size, a fixed 250 dp square in
 * pixels, so the drawing does not scale with the view's bounds.
 */
package com.dorbemex.jobflare.jobflare

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.PathMeasure
import android.view.View
import androidx.core.content.ContextCompat

class LogoAnimation(context: Context?) : View(context) {

    /**
     * 250 dp in pixels; at density 2.0 this is 500 px, so the point (0.625, 0.97) below lands at
     * (312.5, 485).
     */
    private val size = (250 * resources.displayMetrics.density)
    /**
     * A null context throws a NullPointerException here, although the parameter type allows null.
     */
    private val white = ContextCompat.getColor(context!!, R.color.white)

    /**
     * Each animated path has its own Paint because each carries a dash effect sized to its own
     * length in setPhase; strokes are 10 dp wide except the 7 dp squiggle.
     */
    private val stemPaint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10 * resources.displayMetrics.density
        color = white
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private val midPaint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10 * resources.displayMetrics.density
        color = white
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private val outerPaint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10 * resources.displayMetrics.density
        color = white
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private val squigglePaint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 7 * resources.displayMetrics.density
        color = white
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * No path effect is ever set on this paint, so the circle shows in full from the first frame.
     */
    private val borderPaint = Paint().apply {
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10 * resources.displayMetrics.density
        color = white
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Centre (size/2, size/2) with radius size/2 touches all four edges of the size square, so
     * half of the 10 dp stroke falls outside it.
     */
    private var borderPath = Path().apply {
        this.addCircle((size/2), (size/2), size/2, Path.Direction.CW)
    }

    /**
     * Path.addArc starts each arc as a new contour, and the lineTo after it continues from that
     * arc's end point. The path is therefore several contours, which is why init walks them with
     * nextContour. Worked example: the first arc's oval spans x 0.54 to 0.625 and y 0.79 to 0.91.
     * It starts at 0°, the right point (0.625, 0.85), and sweeps -90° anticlockwise to the top
     * point (0.5825, 0.79).
     */
    private val stemPath = Path().apply {
        //Start bottom of stem
        this.moveTo(size * 0.625F, size * 0.97F)
        //Draw line up
        this.lineTo(size * 0.625F, size * 0.86F)
        //Bottom curve of stem
        this.addArc(size * 0.54F, size * 0.79F,
                size * 0.625F, size * 0.91F,
                0F, -90F)
        //Straight line left
        this.lineTo(size * 0.57F, size * 0.79F)
        //Top left curve of stem
        this.addArc(size * 0.49F, size * 0.64F,
                size * 0.64F, size * 0.79F,
                90F, 180F)
        //Straight line right
        this.lineTo(size * 0.7F, size * 0.64F)
        //Curve up on the right
        this.addArc(size * 0.66F, size * 0.64F,
                size * 0.75F, size * 0.73F,
                270F, 180F)
        //Stop just before the corner
        this.lineTo(size * 0.61F, size * 0.73F)
    }

    /**
     * The oval spans x 0.37 to 0.53 and y 0.53 to 0.68. The arc starts at 90°, the bottom point
     * (0.45, 0.68), and sweeps 180° clockwise through the left side to the top (0.45, 0.53). The
     * final line then runs right to x 0.51.
     */
    private val midPath = Path().apply {
        //Start middle of mid line - min X point
        this.moveTo(size * 0.5F, size * 0.68F)
        //Straight line top
        this.lineTo(size * 0.45F, size * 0.68F)
        //Curve on the left
        this.addArc(size * 0.37F, size * 0.53F,
                size * 0.53F, size * 0.68F,
                90F, 180F)
        //Stop when it meets the stem
        this.lineTo(size * 0.51F, size * 0.53F)
    }

    /**
     * After the opening line, six arcs each form their own contour, chained around the left, top
     * and right of the drawing.
     */
    private val outerPath = Path().apply {
        //Start middle of outer curve - min X point
        this.moveTo(size * 0.37F, size * 0.6F)
        //Move left to top
        this.lineTo(size * 0.28F, size * 0.6F)
        //Curve on top left
        this.addArc(size * 0.19F, size * 0.45F,
                size * 0.34F, size * 0.6F,
                90F, 180F)
        //Curve on left
        this.addArc(size * 0.26F, size * 0.34F,
                size * 0.4F, size * 0.48F,
                150F, 160F)
        //Top
        this.addArc(size * 0.38F, size * 0.3F,
                size * 0.52F, size * 0.42F,
                180F, 170F)
        //Top right
        this.addArc(size * 0.52F, size * 0.33F,
                size * 0.66F, size * 0.45F,
                200F, 170F)
        //Curve on right
        this.addArc(size * 0.64F, size * 0.39F,
                size * 0.775F, size * 0.53F,
                225F, 180F)
        //Curve bottom right
        this.addArc(size * 0.68F, size * 0.52F,
                size * 0.82F, size * 0.66F,
                270F, 180F)
    }

    /**
     * Negative sweeps here run anticlockwise. For example, 140° with -120° ends at 20°, on the
     * right-hand side of its oval.
     */
    private val squigglePath = Path().apply {
        //Start far left of first squiggle
        this.moveTo(size * 0.2F, size * 0.48F)

        //First left squiggle
        this.addArc(size * 0.2F, size * 0.36F,
                size * 0.36F, size * 0.52F,
                30F, -30F)

        //Middle squiggle
        this.addArc(size * 0.35F, size * 0.34F,
                size * 0.47F, size * 0.46F,
                140F, -120F)

        //Right squiggle
        this.addArc(size * 0.46F, size * 0.35F,
                size * 0.57F, size * 0.45F,
                140F, -90F)
    }

    /**
     * Filled once in init and read by every setPhase call; a length of 0 gives dash intervals of
     * 0.
     */
    private var stemLength = 0F
    private var midLength = 0F
    private var outerLength = 0F
    private var squiggleLength = 0F

    init {
        //Calculate total length of path to draw
        val stemMeasure = PathMeasure(stemPath, false)
        // Each nextContour call moves the measure to the following contour and returns false when
        // none is left. The length read inside the loop belongs to the contour just moved to.
        while (stemMeasure.nextContour()) {
            System.out.println("Stem contour length ${stemMeasure.length}")
            this.stemLength += stemMeasure.length
        }
        val midMeasure = PathMeasure(midPath, false)
        while (midMeasure.nextContour()) {
            System.out.println("Mid contour length ${midMeasure.length}")
            this.midLength += midMeasure.length
        }
        val outerMeasure = PathMeasure(outerPath, false)
        while (outerMeasure.nextContour()) {
            this.outerLength += outerMeasure.length
        }
        val squiggleMeasure = PathMeasure(squigglePath, false)
        while (squiggleMeasure.nextContour())  {
            this.squiggleLength += squiggleMeasure.length
        }

        // With the default phase 1, each dash offset equals the full path length, so drawing
        // starts inside the gap and the paths stay hidden during the 1000 ms start delay.
        setPhase()

        // The property name "phase" is resolved by reflection to setPhase(Float), so renaming that
        // method stops the animation without a compile error.
        ObjectAnimator.ofFloat(this, "phase", 1F, 0F).apply {
            duration = 3000
            startDelay = 1000
        }.start()
    }

    /**
     * Recreates every dash effect for the new phase and invalidates so the next onDraw shows it.
     * Public, so that the ObjectAnimator finds setPhase(float) by the property name "phase".
     */
    fun setPhase(phase: Float = 1F) {
        this.stemPaint.pathEffect = createPathEffect(stemLength, phase)
        this.midPaint.pathEffect = createPathEffect(midLength, phase)
        this.outerPaint.pathEffect = createPathEffect(outerLength, phase)
        this.squigglePaint.pathEffect = createPathEffect(squiggleLength, phase)
        invalidate()
    }

    private fun createPathEffect(pathLength: Float, phase: Float) : PathEffect {
        // The pattern alternates a dash and a gap, each as long as the path. Worked example: with
        // length 400 and phase 0.25, the offset is 100 into the first dash, so the first 300 px
        // (75%) are drawn. Phase 0 draws the whole path.
        return DashPathEffect(floatArrayOf(pathLength, pathLength), phase * pathLength)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The background drawable is looked up and assigned on every draw.
        background = ContextCompat.getDrawable(context, R.drawable.logo_animation_background)

        // The border is drawn first, so the four traced paths are stroked over it; a null canvas
        // skips all drawing through the safe calls.
        canvas?.drawPath(this.borderPath, this.borderPaint)
        canvas?.drawPath(this.stemPath, this.stemPaint)
        canvas?.drawPath(this.midPath, this.midPaint)
        canvas?.drawPath(this.outerPath, this.outerPaint)
        canvas?.drawPath(this.squigglePath, this.squigglePaint)
    }
}

/*
 * Draws an indeterminate spinner: a fixed-length arc turned around a ring, with its angle computed
 * from the uptime clock at each draw rather than from stored state. A runnable that reposts itself
 * invalidates the view once per animation frame. The attach, detach and visibility callbacks start
 * or stop that loop, so frames are requested only while the view is attached and both it and its
 * window are visible.
 */
package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/** Simple circular indeterminate spinner. */
class FoxSpinner @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // The 2.5dp default matches strokeWidthDp, whose setter also copies the width to
        // trackPaint.
        strokeWidth = resources.displayMetrics.density * 2.5f
        color = 0xFF191615.toInt()
    }

    private val rect = RectF()

    var color: Int
        get() = paint.color
        set(value) { paint.color = value; invalidate() }

    var sweepAngle = 270f
    /**
     * Length of one full turn. It must be positive, because zero makes the Long remainder in
     * onDraw throw.
     */
    var periodMs = 1100L
    var strokeWidthDp = 2.5f
        set(value) { field = value; paint.strokeWidth = value * resources.displayMetrics.density; trackPaint.strokeWidth = paint.strokeWidth; invalidate() }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = paint.strokeWidth
    }

    var trackColor: Int = 0
        set(value) { field = value; trackPaint.color = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val stroke = paint.strokeWidth
        // Insetting by half the stroke keeps the stroked ring inside the view bounds.
        val pad = stroke / 2f
        rect.set(pad, pad, width - pad, height - pad)

        // Track ring drawn under the spinning arc.
        if (trackColor != 0) {
            canvas.drawOval(rect, trackPaint)
        }

        val t = SystemClock.uptimeMillis()
        // Example with periodMs 1100 and uptime 2475: 2475 % 1100 = 275, so phase is 0.25 and
        // startAngle is 90. The arc is centred on startAngle - 90, so at phase 0 its middle sits
        // at the top, since canvas angles start at three o'clock.
        val phase = (t % periodMs).toFloat() / periodMs
        val startAngle = phase * 360f
        // Classic rotating arc
        canvas.drawArc(rect, startAngle - 90f - sweepAngle / 2f, sweepAngle, false, paint)
    }

    private val ticker = object : Runnable {
        override fun run() {
            invalidate()
            if (shouldTick()) postOnAnimation(this)
        }
    }

    private fun shouldTick(): Boolean =
        isAttachedToWindow && visibility == VISIBLE && windowVisibility == VISIBLE

    private fun restartTicker() {
        // Removing the callback first keeps a single frame loop running when several callbacks
        // fire in a row.
        removeCallbacks(ticker)
        if (shouldTick()) postOnAnimation(ticker)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartTicker()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        restartTicker()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        restartTicker()
    }
}

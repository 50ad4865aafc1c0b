/*
 * Draws a rolling level meter of vertical bars. push clamps each level to 0..1, appends it and
 * drops the oldest levels that no longer fit the width. onDraw paints the newest bar at the right
 * edge and steps left.
 */
package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.zenvifen.vpn.R

class LiveWaveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val barWidth = 2.5f * density
    private val gap = 2f * density
    private val minBar = 3f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_muted_strong)
        strokeCap = Paint.Cap.ROUND
        strokeWidth = barWidth
    }
    private val levels = ArrayDeque<Float>()

    fun push(level: Float) {
        levels.addLast(level.coerceIn(0f, 1f))
        // Example at density 1 and width 100: (100 + 2) / 4.5 = 22.67, so 22 bars fit. Before
        // layout the width is 0, which gives 0 and is raised to 1, so only the latest level is
        // kept.
        val maxBars = ((width + gap) / (barWidth + gap)).toInt().coerceAtLeast(1)
        while (levels.size > maxBars) levels.removeFirst()
        invalidate()
    }

    fun clear() {
        levels.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val midY = height / 2f
        val top = minBar
        // A level of 0 still draws a line minBar tall. The tallest line is barWidth shorter than
        // the view, so the round caps, half a stroke at each end, stay inside it.
        val bottom = height - barWidth
        var x = width - barWidth / 2f
        var i = levels.size - 1
        while (i >= 0 && x >= 0f) {
            val h = top + (bottom - top) * levels[i]
            canvas.drawLine(x, midY - h / 2f, x, midY + h / 2f, paint)
            x -= barWidth + gap
            i--
        }
    }
}

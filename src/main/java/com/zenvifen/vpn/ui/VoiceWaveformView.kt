/*
 * Draws evenly spaced vertical bars whose count depends on the view width and whose heights come
 * from a seeded Random, coloring the bars left of the progress point with the accent paint. Both
 * setSeed and onSizeChanged rebuild the bars, but only once the view has a width, so onDraw draws
 * nothing before layout. When seekEnabled is set, taps and horizontal drags update progress, and
 * the final position is reported through onSeek on release.
 */
package com.zenvifen.vpn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvifen.vpn.R
import java.util.Random
import kotlin.math.abs
import kotlin.math.min

/**
 * Voice-message waveform: short rounded bars, the part already played
 * recolored with the accent tint, plus a scrubber (seek callback).
 *
 * Bar heights are derived deterministically from [seed] so the same seed
 * always draws the same bars.
 */
class VoiceWaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val barWidth = 2.5f * density
    private val barGap = 1.8f * density
    private val minBar = 3f * density

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_chat_meta)
        strokeWidth = barWidth
        strokeCap = Paint.Cap.ROUND
        // An alpha of 110 out of 255 dims the unplayed bars against the fully opaque played paint.
        alpha = 110
    }
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_primary)
        strokeWidth = barWidth
        strokeCap = Paint.Cap.ROUND
    }

    private var bars = FloatArray(0)
    private var seed: Long = 0

    /** 0..1 already-played fraction. */
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    /** When false, touches are left to the default View handling. */
    var seekEnabled: Boolean = false

    var onSeek: ((Float) -> Unit)? = null

    fun setSeed(newSeed: Long) {
        // The early return applies only when bars already exist, so a seed set before layout is
        // still applied once the width is known.
        if (seed == newSeed && bars.isNotEmpty()) return
        seed = newSeed
        regenBars()
        invalidate()
    }

    private fun regenBars() {
        val w = width
        if (w <= 0) return // regenerated on next onSizeChanged
        // For example, at a width of 300 px and density 2: 300 / (5 + 3.6) ≈ 34.9, which gives 34
        // bars. Narrower or wider views are clamped to 16..64.
        val count = ((w) / (barWidth + barGap)).toInt().coerceIn(16, 64)
        val rnd = Random(seed)
        // Base amplitude noise, then a light 3-point smooth so it reads like a
        // speech envelope instead of TV static.
        val raw = FloatArray(count) { 0.15f + rnd.nextFloat() * 0.85f }
        // Indices wrap around, so bar 0 is averaged with the last raw value. The weights sum to 1,
        // which keeps results within the raw range of 0.15..1.0.
        val smoothed = FloatArray(count) { i ->
            val prev = raw[(i - 1 + count) % count]
            val next = raw[(i + 1) % count]
            raw[i] * 0.6f + prev * 0.2f + next * 0.2f
        }
        bars = smoothed
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        regenBars()
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        val midY = height / 2f
        val maxBarH = height - 2f * density
        // Slots divide the full width evenly, so the drawn spacing can differ from the barWidth
        // plus barGap used to count the bars.
        val slot = width.toFloat() / bars.size
        val playedX = progress * width
        for (i in bars.indices) {
            val x = i * slot + slot / 2f
            val h = (bars[i] * maxBarH).coerceAtLeast(minBar)
            // A bar counts as played when its center lies at or to the left of progress × width.
            canvas.drawLine(x, midY - h / 2f, x, midY + h / 2f, if (x <= playedX) playedPaint else basePaint)
        }
    }

    private var downX = 0f
    private var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!seekEnabled) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement under 6 dp is treated as jitter. Once past that, dragging stays true
                // until the next down event, and progress follows the finger, clamped to 0..1 by
                // the setter.
                if (abs(event.x - downX) > 6f * density) dragging = true
                if (dragging) progress = event.x / width
                return true
            }
            MotionEvent.ACTION_UP -> {
                val p = (event.x / width).coerceIn(0f, 1f)
                progress = p
                onSeek?.invoke(p)
                // A release without a drag still seeks to the tapped point and also fires the
                // click listener.
                if (!dragging) performClick()
                return true
            }
            MotionEvent.ACTION_CANCEL -> return true
        }
        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Prefers 150dp x 26dp; the height never exceeds 40dp.
        setMeasuredDimension(
            resolveSize((150f * density).toInt(), widthMeasureSpec),
            min(resolveSize((26f * density).toInt(), heightMeasureSpec), (40f * density).toInt()),
        )
    }
}

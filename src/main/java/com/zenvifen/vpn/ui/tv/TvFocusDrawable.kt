package com.zenvifen.vpn.ui.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/**
 * Focus background of the TV widgets: a rounded fill that blends from [fill] (or [selectedFill]
 * while [selected]) to [focusedFill] as [focus] goes from 0 to 1, and a light ring drawn
 * [ringOffsetPx] design px outside the bounds that fades in with [focus]. With [ringOnly] only
 * the ring is drawn. [radius] is in real px.
 */
class TvFocusDrawable(
    context: Context,
    private val radius: Float,
    private val fill: Int,
    private val focusedFill: Int,
    selectedFill: Int,
    ringOffsetPx: Int,
) : Drawable() {

    /** 0 = resting, 1 = focused; animated by [TvFocus]. */
    var focus = 0f
        set(value) { field = value; invalidateSelf() }

    var selected = false
        set(value) { field = value; invalidateSelf() }

    var selectedFill = selectedFill
        set(value) { field = value; invalidateSelf() }

    var ringOnly = false
        set(value) { field = value; invalidateSelf() }

    private val ringOffset = context.uf(ringOffsetPx)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.uf(4)
        color = Tv.TEXT
    }
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val f = focus.coerceIn(0f, 1f)
        rect.set(bounds)
        if (!ringOnly) {
            paint.color = ColorUtils.blendARGB(if (selected) selectedFill else fill, focusedFill, f)
            if (Color.alpha(paint.color) > 0) canvas.drawRoundRect(rect, radius, radius, paint)
        }
        if (f > 0f) {
            // The stroke is centred on its path, so the path sits half a stroke further out.
            val out = ringOffset + ring.strokeWidth / 2f
            rect.inset(-out, -out)
            ring.alpha = (255 * f).toInt()
            canvas.drawRoundRect(rect, radius + out, radius + out, ring)
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/*
 * Draws a pill-shaped switch whose logical state is checked, while pos (0 to 1) drives the
 * drawing. setChecked either sets pos straight to its end value or animates it over 380 ms. Any
 * running animation is cancelled first, so reversing mid-way continues from the knob's current
 * place. onDraw blends the track and knob colours by pos and slides the knob 36 units.
 */
package com.zenvifen.vpn.ui.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.graphics.ColorUtils

/** Interrupteur 88×52, dont la pastille et les couleurs passent d'une position
 *  à l'autre avec une animation de 380 ms. */
class TvSwitch(context: Context) : View(context) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var checked = false
        private set
    private var pos = 0f
    private var anim: ValueAnimator? = null

    fun setChecked(value: Boolean, animate: Boolean = true) {
        // With the same value and no animation running, this only resyncs pos and redraws. While
        // an animation runs, it falls through and restarts one.
        if (value == checked && anim == null) { pos = if (value) 1f else 0f; invalidate(); return }
        checked = value
        // Cancelling fires the end listener, which clears anim before the new animator is stored.
        anim?.cancel()
        val to = if (value) 1f else 0f
        // A detached view can't run the animator visibly, so pos jumps instead.
        if (animate && isAttachedToWindow) {
            anim = ValueAnimator.ofFloat(pos, to).apply {
                duration = 380
                interpolator = Tv.SWITCH_EASE
                addUpdateListener { pos = it.animatedValue as Float; invalidate() }
                doOnEnd { anim = null }
                start()
            }
        } else { pos = to; invalidate() }
    }

    /**
     * The size is always 88×52 units, whatever the parent's measure specs.
     */
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(u(88), u(52))

    override fun onDraw(canvas: Canvas) {
        val p = pos.coerceIn(0f, 1f)
        track.color = ColorUtils.blendARGB(-13620440, -1185822, p)
        knob.color = ColorUtils.blendARGB(-7700360, -15133163, p)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Using half the height as the corner radius gives fully rounded ends.
        val r = height / 2f
        canvas.drawRoundRect(rect, r, r, track)
        val pad = uf(6)
        val knobR = uf(40) / 2f
        // la pastille suit la position non bornée, seules les couleurs sont bornées
        val cx = pad + knobR + uf(36) * pos
        // The centre runs from 6 + 20 = 26 to 26 + 36 = 62. The knob's right edge then reaches 82,
        // leaving 6 units to the width of 88.
        canvas.drawCircle(cx, height / 2f, knobR, knob)
    }
}

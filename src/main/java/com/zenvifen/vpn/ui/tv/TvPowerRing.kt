/*
 * Draws a fixed-size power button whose look is picked in onDraw from the private current state,
 * which only setState changes. setState also starts or stops an endless animator that rotates the
 * connecting arc. Attaching to a window restarts that animator when still connecting, and
 * detaching cancels it. Focus changes animate a slight scale-up and add an outer ring at draw
 * time.
 */
package com.zenvifen.vpn.ui.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.graphics.drawable.DrawableCompat
import com.zenvifen.vpn.R

/**
 * The home screen's power button: a ring around a disc with the power glyph. Its colours follow
 * [state]; while connecting an arc runs around the ring. Focus draws a light outer ring and lifts
 * the button, like [TvFocus].
 */
class TvPowerRing(context: Context) : View(context) {

    enum class State { OFF, CONNECTING, ON, EXPIRED }

    private var current = State.OFF
    val state: State get() = current

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = uf(8) }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = uf(8); strokeCap = Paint.Cap.ROUND; color = Tv.PRIMARY
    }
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG)
    private val focusRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = uf(4); color = Tv.TEXT
    }
    private val glyph: Drawable? = context.tinted(R.drawable.ic_sym_power, Tv.TEXT_2)
    private val rect = RectF()
    private var angle = 0f
    private var spin: ValueAnimator? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
    }

    fun setState(value: State) {
        // Repeating the same state returns early, so a second CONNECTING does not restart the
        // spin.
        if (value == current) return
        current = value
        if (value == State.CONNECTING) startSpin() else stopSpin()
        invalidate()
    }

    /**
     * The incoming specs are ignored: the view is always SIZE by SIZE design px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(u(SIZE), u(SIZE))

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // At 1.035, a 340 design px view grows to about 352.
        val s = if (gainFocus) 1.035f else 1f
        animate().scaleX(s).scaleY(s).setDuration(180).setInterpolator(Tv.FOCUS_EASE).start()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (current == State.CONNECTING) startSpin()
    }

    override fun onDetachedFromWindow() {
        stopSpin()
        super.onDetachedFromWindow()
    }

    private fun startSpin() {
        // This guard prevents a second animator and skips starting while detached;
        // onAttachedToWindow starts it later.
        if (spin != null || !isAttachedToWindow) return
        spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // One full turn takes 1200 ms, and each frame only stores the angle and redraws.
            addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun stopSpin() {
        spin?.cancel()
        spin = null
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // RING 300 gives r = 150 design px; the disc then ends at 146, half the 8 px stroke inside
        // the track's centre line.
        val r = uf(RING) / 2f
        val (ringColor, discColor, glyphColor) = when (current) {
            State.OFF -> Triple(Tv.BORDER, Tv.SURFACE, Tv.TEXT_2)
            State.CONNECTING -> Triple(Tv.BORDER, Tv.SURFACE, Tv.TEXT)
            State.ON -> Triple(Tv.PRIMARY, Tv.DNS_SELECTED, Tv.PRIMARY)
            State.EXPIRED -> Triple(Tv.BORDER_SUBTLE, Tv.SURFACE_LOW, Tv.DISABLED)
        }
        // Focus lightens the disc in every state but ON, which keeps its own disc colour.
        disc.color = if (isFocused && current != State.ON) Tv.SURFACE_LIGHT else discColor
        canvas.drawCircle(cx, cy, r - track.strokeWidth / 2f, disc)
        track.color = ringColor
        canvas.drawCircle(cx, cy, r, track)
        if (current == State.CONNECTING) {
            rect.set(cx - r, cy - r, cx + r, cy + r)
            // The arc starts at angle minus 90 degrees, that is at the top at angle 0, and covers
            // a quarter turn.
            canvas.drawArc(rect, angle - 90f, 90f, false, arc)
        }
        // The ring sits at 164 design px, so with its 2 px half-stroke it ends at 166, inside the
        // 170 half-width.
        if (isFocused) canvas.drawCircle(cx, cy, r + uf(14), focusRing)
        glyph?.let {
            DrawableCompat.setTint(it, glyphColor)
            val g = u(GLYPH) / 2
            it.setBounds((cx - g).toInt(), (cy - g).toInt(), (cx + g).toInt(), (cy + g).toInt())
            it.draw(canvas)
        }
    }

    private companion object {
        /** Design px: the view, the ring (stroke centre) and the glyph. */
        const val SIZE = 340
        const val RING = 300
        const val GLYPH = 110
    }
}

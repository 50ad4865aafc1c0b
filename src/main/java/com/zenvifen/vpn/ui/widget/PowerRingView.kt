package com.zenvifen.vpn.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.zenvifen.vpn.R
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * The power ring: an outline circle with a gaussian glow, a dim inner disc and a
 * centered power glyph, driven by a visual [State].
 *
 * The outer bloom is a gaussian-tail radial-shader approximation of a blurred stroke;
 * when ON, an animated halo is drawn beneath it.
 */
class PowerRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class State { OFF, CONNECTING, ON, ERROR, EXPIRED }

    var state: State = State.OFF
        set(value) {
            // Skipping same-value assignments avoids restarting the running animation.
            if (field == value) return
            field = value
            updateAnimators()
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val strokeWidth = resources.getDimension(R.dimen.ring_stroke)
    private val innerInset = 14f * density
    private val glowBlur = resources.getDimension(R.dimen.ring_glow_blur)
    private val innerGlowBlur = resources.getDimension(R.dimen.ring_inner_glow_blur)
    private val haloExtent = resources.getDimension(R.dimen.ring_halo_extent)

    private val colorPrimary = ContextCompat.getColor(context, R.color.color_primary)
    private val colorGlyphOff = ContextCompat.getColor(context, R.color.color_ring_glyph_off)
    private val colorGlyphConnecting = ContextCompat.getColor(context, R.color.color_muted_strong)
    private val colorDanger = ContextCompat.getColor(context, R.color.color_danger)
    private val colorGlyphExpired = ContextCompat.getColor(context, R.color.color_disabled_strong)
    private val colorExpiredDisc = ContextCompat.getColor(context, R.color.color_surface_low)
    private val colorExpiredInner = ContextCompat.getColor(context, R.color.color_surface)

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@PowerRingView.strokeWidth
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcRect = RectF()

    private val glyph: Drawable = DrawableCompat.wrap(
        AppCompatResources.getDrawable(context, R.drawable.ic_sym_power)!!
    ).mutate()

    // Animation progress 0..1 driven by the appropriate animator for current state.
    private var phase = 0f
    private var animator: ValueAnimator? = null
    /**
     * Records which state the running animator serves, so a repeated update for that state keeps
     * it running.
     */
    private var animatorKey: State? = null

    // Gradient extents, rebuilt in onSizeChanged.
    private var glowRadius = 0f
    private var haloRadius = 0f

    /**
     * A new diameter only forces a remeasure; the shaders are rebuilt when the resulting size
     * change reaches onSizeChanged.
     */
    var ringDiameter: Int = resources.getDimensionPixelSize(R.dimen.ring_size)
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    init {
        isClickable = true
        isFocusable = true
    }

    /**
     * resolveSize honors EXACTLY and AT_MOST limits, so the view may come out non-square; all
     * drawing uses the shorter side.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = ringDiameter
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The radius here must match the ringRadius used in onDraw, or the gradients won't line up
        // with the ring.
        buildShaders(w / 2f, h / 2f, minOf(w, h) / 2f)
    }

    /**
     * Gaussian-tail radial-shader approximation of a blurred stroke: transparent inside
     * the ring, then a decaying tail of the primary color (at most 0.3 alpha) modeled with
     * the error function, sampled at 10 stops.
     */
    private fun buildShaders(cx: Float, cy: Float, r: Float) {
        // A zero-size view gets no shaders; onDraw returns early in the same case.
        if (r <= 0f) return
        // Outer glow: transparent up to the ring edge, then fading out over the blur.
        val blur = glowBlur
        // For r = 100 and blur = 20 the glow reaches 130.
        val outerExtent = r + blur * 1.5f
        glowRadius = outerExtent
        val outerPos = FloatArray(12)
        val outerColors = IntArray(12)
        outerPos[0] = 0f
        outerColors[0] = 0
        // This stop just inside r keeps the whole disc transparent and stays below the next stop
        // at r / outerExtent, so positions keep increasing.
        outerPos[1] = (r - 0.5f) / outerExtent
        outerColors[1] = 0
        for (i in 0 until 10) {
            // Ten samples span the ring edge (d = 0) to the outer extent (pos 1). The edge gets
            // 0.3 × 0.5 = 0.15 alpha, and at d = 1.5 × blur the tail argument is 3, so the color
            // is almost gone.
            val d = (outerExtent - r) * i / 9
            outerPos[i + 2] = (r + d) / outerExtent
            outerColors[i + 2] = withAlpha(colorPrimary, 0.3f * gaussianTail(d / (blur / 2f)))
        }
        glowPaint.shader = RadialGradient(cx, cy, outerExtent, outerColors, outerPos, Shader.TileMode.CLAMP)

        // Inner glow: transparent at the center, rising to a faint tint towards r.
        val innerBlur = innerGlowBlur
        // Capped at r so the first sampled position, (r - innerExtent) / r, never goes below 0.
        val innerExtent = minOf(r, innerBlur * 1.5f)
        val innerPos = FloatArray(9)
        val innerColors = IntArray(9)
        innerPos[0] = 0f
        innerColors[0] = 0
        for (i in 0 until 8) {
            val d = (7 - i) * innerExtent / 7
            innerPos[i + 1] = (r - d) / r
            innerColors[i + 1] = withAlpha(colorPrimary, 0.1f * gaussianTail(d / (innerBlur / 2f)))
        }
        innerGlowPaint.shader = RadialGradient(cx, cy, r, innerColors, innerPos, Shader.TileMode.CLAMP)

        // For r = 100 and haloExtent = 20 the halo radius is 120 × 1.414 × 0.72 ≈ 122.
        haloRadius = (r + haloExtent) * sqrt(2f) * 0.72f
        haloPaint.shader = RadialGradient(cx, cy, haloRadius, intArrayOf(
            withAlpha(colorPrimary, 0.34f), withAlpha(colorPrimary, 0.1f), withAlpha(colorPrimary, 0f)
        ), floatArrayOf(0f, 0.6388889f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val ringRadius = minOf(width, height) / 2f
        if (ringRadius <= 0f) return
        val innerRadius = ringRadius - innerInset

        val innerColor = when (state) {
            State.ON -> {
                // Connected: the halo swells and brightens with the phase, under the
                // glow and the outline.
                val swell = 0.92f + 0.16f * phase
                // The paint alpha scales the shader colors: 140 to 242 as phase goes from 0 to 1,
                // while the scale goes from 0.92 to 1.08.
                haloPaint.alpha = ((0.55f + 0.4f * phase) * 255).toInt()
                // Save and restore confine the scale to the halo.
                canvas.save()
                canvas.scale(swell, swell, cx, cy)
                canvas.drawCircle(cx, cy, haloRadius, haloPaint)
                canvas.restore()
                canvas.drawCircle(cx, cy, glowRadius, glowPaint)
                canvas.drawCircle(cx, cy, ringRadius, innerGlowPaint)
                strokePaint.color = colorPrimary
                // Pulling the radius in by half the stroke keeps the stroke inside the view
                // bounds.
                canvas.drawCircle(cx, cy, ringRadius - strokeWidth / 2f, strokePaint)
                INNER_ACTIVE
            }
            State.CONNECTING -> {
                // Two adjacent arcs, one dimmed, turning a full circle per phase sweep.
                val inset = strokeWidth / 2f
                arcRect.set(cx - ringRadius + inset, cy - ringRadius + inset,
                    cx + ringRadius - inset, cy + ringRadius - inset)
                canvas.save()
                // One full turn per animator pass.
                canvas.rotate(phase * 360f, cx, cy)
                strokePaint.color = colorPrimary
                // Sweeps run from 225° to 315° and from 315° to 45°, so at phase 0 the bright arc
                // is centered on the top.
                canvas.drawArc(arcRect, 225f, 90f, false, strokePaint)
                strokePaint.color = withAlpha(colorPrimary, 0.35f)
                canvas.drawArc(arcRect, 315f, 90f, false, strokePaint)
                canvas.restore()
                INNER_ACTIVE
            }
            // The outer disc in INNER_ACTIVE leaves an innerInset-wide band around the INNER_OFF
            // inner disc.
            State.OFF, State.ERROR -> {
                fillPaint.color = INNER_ACTIVE
                canvas.drawCircle(cx, cy, ringRadius, fillPaint)
                INNER_OFF
            }
            State.EXPIRED -> {
                fillPaint.color = colorExpiredDisc
                canvas.drawCircle(cx, cy, ringRadius, fillPaint)
                colorExpiredInner
            }
        }

        // The inner disc covers the center in every state, so in ON the inner glow shows only in
        // the outer band.
        fillPaint.color = innerColor
        canvas.drawCircle(cx, cy, innerRadius, fillPaint)

        // For a 100 px ring radius the glyph is 56 px square.
        val s = (ringRadius * 2f * GLYPH_FRACTION).toInt()
        val left = (cx - s / 2f).toInt()
        val top = (cy - s / 2f).toInt()
        glyph.setBounds(left, top, left + s, top + s)
        // The glyph was mutated, so tinting it here leaves other users of the same drawable
        // untouched.
        DrawableCompat.setTint(glyph, when (state) {
            State.ON -> colorPrimary
            State.CONNECTING -> colorGlyphConnecting
            State.OFF -> colorGlyphOff
            State.ERROR -> colorDanger
            State.EXPIRED -> colorGlyphExpired
        })
        glyph.draw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimators()
    }

    override fun onDetachedFromWindow() {
        // Cancelling before detaching stops update callbacks from invalidating a view that is no
        // longer in a window.
        stopAnimator()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Any ancestor's visibility change lands here; isShown in updateAnimators covers the whole
        // chain.
        if (isAttachedToWindow) updateAnimators()
    }

    // Animate only when ON (halo breathing) or CONNECTING (spin) and visible.
    private fun updateAnimators() {
        if (!(isAttachedToWindow && isShown)) {
            stopAnimator()
            return
        }
        val period = when (state) {
            State.ON -> HALO_PERIOD_MS
            State.CONNECTING -> SPIN_PERIOD_MS
            State.OFF, State.ERROR, State.EXPIRED -> 0L
        }
        if (period == 0L) {
            stopAnimator()
            // Idle states reset phase so the next animation starts from 0.
            phase = 0f
            invalidate()
            return
        }
        // Attach and visibility events call this repeatedly; an animation already running for this
        // state is kept rather than restarted.
        if (animatorKey == state && animator?.isRunning == true) return
        stopAnimator()
        animatorKey = state
        val a = ValueAnimator.ofFloat(0f, 1f)
        if (state == State.CONNECTING) {
            a.duration = period
            a.interpolator = LinearInterpolator()
        } else {
            // Half the period with REVERSE gives 0→1→0 over one full HALO_PERIOD_MS.
            a.duration = period / 2
            a.repeatMode = ValueAnimator.REVERSE
            a.interpolator = AccelerateDecelerateInterpolator()
        }
        a.repeatCount = ValueAnimator.INFINITE
        a.addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
        a.start()
        animator = a
    }

    private fun stopAnimator() {
        animator?.cancel()
        animator = null
        animatorKey = null
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        // Clamped before scaling, so 0.3 becomes 76 and out-of-range inputs can't wrap the alpha
        // byte.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return ColorUtils.setAlphaComponent(color, a)
    }

    // 0.5 * erfc(x / sqrt(2)): probability mass beyond x (half a gaussian bell),
    // the analytic tail of the blurred-stroke brightness model.
    private fun gaussianTail(x: Float): Float = 0.5f * erfc(x / sqrt(2f))

    // erfc via the Abramowitz & Stegun 7.1.26 approximation: erfc(-x) = 2 - erfc(x).
    private fun erfc(x: Float): Float {
        val ax = abs(x)
        val t = 1f / (1f + 0.3275911f * ax)
        val y = t * (0.254829592f + t * (-0.284496736f + t * (1.421413741f +
                t * (-1.453152027f + t * 1.061405429f)))) * exp(-(ax * ax))
        return if (x >= 0f) y else 2f - y
    }

    private companion object {
        // Vector power glyph: 28% of the ring diameter.
        const val GLYPH_FRACTION = 0.28f

        // Full breathing cycle of the halo; each half is one animator pass.
        const val HALO_PERIOD_MS = 3200L
        // The arc phase is a constant-speed 0..1 sweep, so a full turn rides one period.
        const val SPIN_PERIOD_MS = 1100L

        // Inner disc fills.
        val INNER_ACTIVE = Color.parseColor("#201C1A")
        val INNER_OFF = Color.parseColor("#262120")
    }
}

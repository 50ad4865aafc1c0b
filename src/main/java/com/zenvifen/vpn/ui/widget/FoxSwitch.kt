/*
 * Implements a checkable toggle drawn as a rounded track with a sliding knob. The checked flag
 * changes at once. Two fractions from 0 to 1, one for knob position and one for colour, follow it
 * through separate animators. onDraw blends the off and on colours by the colour fraction and
 * places the knob by the position fraction. Clicks call toggle, which also notifies
 * onCheckedChange; setChecked alone does not notify.
 */
package com.zenvifen.vpn.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import android.widget.Checkable
import android.widget.Switch

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.zenvifen.vpn.R

class FoxSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr), Checkable {

    private val density = resources.displayMetrics.density
    private var checked = false

    private var trackOn = ContextCompat.getColor(context, R.color.color_button_light)
    private val trackOff = ContextCompat.getColor(context, R.color.color_surface_light)
    private val knobOn = ContextCompat.getColor(context, R.color.color_background)
    private val knobOff = ContextCompat.getColor(context, R.color.color_muted_label)

    var trackOnColor: Int
        get() = trackOn
        set(value) {
            trackOn = value
            invalidate()
        }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private var knobPos = 0f
    private var colorPos = 0f
    private var knobAnim: ValueAnimator? = null
    private var colorAnim: ValueAnimator? = null

    var onCheckedChange: ((Boolean) -> Unit)? = null

    init {
        // Reads android:clickable from the XML attributes. When it is false the view takes no
        // clicks or focus, so only code can change its state.
        val clickable = attrs?.getAttributeBooleanValue(ANDROID_NS, "clickable", true) ?: true
        if (clickable) {
            isClickable = true
            isFocusable = true
            setOnClickListener { toggle() }
        } else {
            isClickable = false
            isFocusable = false
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 44 by 26 dp, which the parent's measure spec may override.
        val w = resolveSize((44 * density).toInt(), widthMeasureSpec)
        val h = resolveSize((26 * density).toInt(), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val trackH = 26 * density
        val top = (height - trackH) / 2f
        rect.set(0f, top, 44 * density, top + trackH)
        trackPaint.color = ColorUtils.blendARGB(trackOff, trackOn, colorPos)
        canvas.drawRoundRect(rect, trackH / 2f, trackH / 2f, trackPaint)

        // The knob is 20dp across. Its centre starts at 3 + 10 = 13dp and travels 18dp to 31dp,
        // leaving a 3dp margin at either end of the 44dp track.
        val knobR = 20 * density / 2f
        val travel = 18 * density
        val startX = 3 * density + knobR
        val knobX = startX + travel * knobPos
        knobPaint.color = ColorUtils.blendARGB(knobOff, knobOn, colorPos)
        canvas.drawCircle(knobX, top + trackH / 2f, knobR, knobPaint)
    }

    override fun isChecked(): Boolean = checked

    /**
     * Animates only once the view has been laid out; earlier calls jump straight to the end state.
     */
    override fun setChecked(value: Boolean) = setChecked(value, isLaidOut)

    fun setChecked(value: Boolean, animate: Boolean) {
        // Setting the current value does nothing, not even a drawable state refresh.
        if (checked == value) return
        checked = value
        val target = if (value) 1f else 0f
        knobAnim?.cancel()
        colorAnim?.cancel()
        if (!animate) {
            knobPos = target
            colorPos = target
            invalidate()
        } else {
            // Starting from the current fraction lets a toggle during a running animation reverse
            // smoothly from wherever the knob is.
            knobAnim = ValueAnimator.ofFloat(knobPos, target).apply {
                duration = 380
                interpolator = KNOB_INTERPOLATOR
                addUpdateListener { knobPos = it.animatedValue as Float; invalidate() }
                start()
            }
            colorAnim = ValueAnimator.ofFloat(colorPos, target).apply {
                duration = 300
                addUpdateListener { colorPos = it.animatedValue as Float; invalidate() }
                start()
            }
        }
        refreshDrawableState()
    }

    override fun toggle() {
        setChecked(!checked, animate = true)
        onCheckedChange?.invoke(checked)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a Switch so accessibility services announce it as an on/off control.
        info.className = Switch::class.java.name
        info.isCheckable = true
        info.isChecked = checked
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        /**
         * The second control point has y 1.28, so the knob overshoots past its end point before
         * settling.
         */
        val KNOB_INTERPOLATOR = PathInterpolator(0.18f, 0.92f, 0.28f, 1.28f)
    }
}

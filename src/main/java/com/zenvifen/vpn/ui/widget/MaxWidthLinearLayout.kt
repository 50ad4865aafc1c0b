/*
 * Caps a LinearLayout's width at the styled or assigned maxWidth by swapping in an exact width
 * spec before the normal measure pass; changing maxWidth triggers a relayout.
 */
package com.zenvifen.vpn.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zenvifen.vpn.R

/**
 * A LinearLayout that never exceeds [maxWidth] (falling back to the parent width on
 * narrow screens).
 */
class MaxWidthLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var maxWidth: Int = 0
        set(value) { if (field != value) { field = value; requestLayout() } }

    init {
        val ty = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout, defStyleAttr, 0)
        // A missing attribute gives 0, which disables the cap.
        maxWidth = ty.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, 0)
        ty.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val cap = maxWidth
        // With cap 600 and parent 1080, the width is forced to exactly 600; a cap of 0 or at least
        // the parent width keeps the original spec.
        val widthSpec = if (cap in 1 until parentWidth) {
            MeasureSpec.makeMeasureSpec(cap, MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec
        }
        super.onMeasure(widthSpec, heightMeasureSpec)
    }
}

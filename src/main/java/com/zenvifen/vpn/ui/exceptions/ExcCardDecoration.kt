package com.zenvifen.vpn.ui.exceptions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.vpn.R

/**
 *  Draws one continuous rounded card behind the rows up to [lastCardPosition],
 *  with a hairline separator at the top of each row after the first.
 *  20dp radius, 4dp inset.
 **/
class ExcCardDecoration(
    context: Context,
    private val lastCardPosition: () -> Int,
) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    /**
     * toInt truncates, so at density 2.625 the inset is 10px.
     */
    private val inset = (4f * density).toInt()              // gap before first / after last row
    private val radius = 20f * density                      // 20dp
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.color_surface)
    }
    // Hairline color for the row separators.
    private val dividerPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.color_border_subtle)
    }

    /**
     * Adds the inset above position 0 and below [lastCardPosition].
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        // This runs once per child. Rows after lastCardPosition, such as Note, get no inset.
        val isLast = pos == lastCardPosition()
        outRect.set(0, if (pos == 0) inset else 0, 0, if (isLast) inset else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = lastCardPosition()
        // Nothing is drawn when no rows are attached, or when there are no card rows (an empty
        // list, or Note only).
        if (parent.childCount == 0 || last < 0) return

        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        var top = Float.MAX_VALUE
        var bottom = Float.MIN_VALUE
        var hasFirst = false

        var hasLast = false
        for (i in 0..<parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            // Rows being removed and rows after the card, such as Note, stay out of the card
            // bounds.
            if (pos == RecyclerView.NO_POSITION || pos > last) continue
            // Bounds use layout top and bottom and ignore translationY.
            if (child.top < top) top = child.top.toFloat()
            if (child.bottom > bottom) bottom = child.bottom.toFloat()
            if (pos == 0) hasFirst = true
            if (pos == last) hasLast = true
        }
        // top is still MAX_VALUE only when no attached child is a card row.
        if (top == Float.MAX_VALUE) return

        rect.set(
            left,
            // When an end row is off-screen, extend past the edge so its corners stay hidden.
            if (hasFirst) top - inset else -radius,
            right,
            if (hasLast) bottom + inset else parent.height + radius,
        )
        c.drawRoundRect(rect, radius, radius, cardPaint)

        // A hairline across the card width at the top of each card row after the first.
        for (i in 0..<parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos <= 0 || pos > last) continue         // no line above the first card row
            if (child.getTag(R.id.tag_row_lifted) == true) continue   // lifted row covers its own edge
            // translationY is added so the hairline moves with a row while it animates.
            val y = child.top + child.translationY
            // Scale by the row's own alpha so the hairline fades with it.
            dividerPaint.alpha = (255 * child.alpha).toInt()
            // The line is 1dp thick with a 1px minimum: 2.75px at density 2.75, and 1px at density
            // 0.75.
            c.drawRect(left, y, right, y + density.coerceAtLeast(1f), dividerPaint)
        }
    }

    // Reused per frame, no allocation in onDraw:
    private val rect = RectF()
}

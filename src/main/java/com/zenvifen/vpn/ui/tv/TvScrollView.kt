package com.zenvifen.vpn.ui.tv

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.ScrollView

/** Scroll vertical sans barre, qui garde une marge au-dessus et au-dessous
 *  de l'enfant focalisé lors du défilement. */
class TvScrollView(context: Context) : ScrollView(context) {
    init {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        isSmoothScrollingEnabled = true
        isFillViewport = true
        clipToPadding = false
        // The scroller itself never takes focus; D-pad focus goes straight to its children.
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * The child rect grows by 70 units on each side, so a focused row stops 70 units from the edge
     * instead of touching it.
     */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val extra = context.u(70)
        return super.computeScrollDeltaToGetChildRectOnScreen(
            Rect(rect.left, rect.top - extra, rect.right, rect.bottom + extra))
    }
}

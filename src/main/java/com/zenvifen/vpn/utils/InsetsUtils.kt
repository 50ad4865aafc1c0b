/*
 * Adds system bar, display cutout and keyboard insets to view padding through window-inset
 * listeners. Both public functions read the view's original padding once, then install a listener
 * that sets padding to original plus current inset on every pass, so repeated passes do not pile
 * up. They then ask for an insets pass once the view is attached. Each call replaces any listener
 * already set on the view, so the two functions do not combine on one view.
 */
package com.zenvifen.vpn.utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.zenvifen.vpn.R

private val CONTENT_INSET_TYPES =
    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

/** A view's own padding before any insets were added. */
private data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)

private fun View.initialPadding(): InitialPadding =
    getTag(R.id.tag_initial_padding) as? InitialPadding
        ?: InitialPadding(paddingLeft, paddingTop, paddingRight, paddingBottom).also {
            // Cached in a tag, so later calls reuse the first padding values rather than values
            // that already include insets.
            setTag(R.id.tag_initial_padding, it)
        }

/**
 * Инсеты для контента экрана со статус-баром / навб-баром.
 */
fun View.applySystemBarInsets(
    top: Boolean = false,
    bottom: Boolean = false,
    horizontal: Boolean = false,
    ime: Boolean = false,
) {
    val initialPadding = initialPadding()
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(CONTENT_INSET_TYPES)
        // The larger inset is used, not the sum: nav bar 48 and keyboard 300 give 300.
        val bottomInset = if (ime) {
            maxOf(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
        } else {
            bars.bottom
        }
        // Sides that were not requested keep their current padding. With bottom false and ime
        // true, only the keyboard inset is added.
        v.updatePadding(
            left = if (horizontal) initialPadding.left + bars.left else v.paddingLeft,
            top = if (top) initialPadding.top + bars.top else v.paddingTop,
            right = if (horizontal) initialPadding.right + bars.right else v.paddingRight,
            bottom = if (bottom) initialPadding.bottom + bottomInset else if (ime) initialPadding.bottom + insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else v.paddingBottom,
        )
        // The insets are returned unconsumed, so child views still receive them.
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * Адаптивный нижний инсет под клавиатуру.
 */
fun View.applyImeInsets(
    includeNavBarWhenHidden: Boolean,
    onImeShown: (() -> Unit)? = null,
) {
    // wasImeVisible belongs to this listener and tracks the keyboard state across passes.
    val initialBottom = initialPadding().bottom
    var wasImeVisible = false
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime()) && ime.bottom > 0
        
        // With initial padding 16, the keyboard hidden and a nav bar of 48, the bottom becomes 64;
        // with a keyboard of 300 it becomes 316.
        val extra = when {
            imeVisible -> ime.bottom
            includeNavBarWhenHidden -> nav.bottom
            else -> 0
        }
        
        v.updatePadding(bottom = initialBottom + extra)
        
        // Fires only when the keyboard goes from hidden to shown, not on every pass while it stays
        // open.
        if (imeVisible && !wasImeVisible) {
            onImeShown?.invoke()
        }
        wasImeVisible = imeVisible
        insets
    }
    requestApplyInsetsWhenAttached()
}

/**
 * An insets request is sent right away if attached; otherwise it is deferred until the view
 * attaches.
 */
private fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself, so the request happens only on the first attach.
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }
            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

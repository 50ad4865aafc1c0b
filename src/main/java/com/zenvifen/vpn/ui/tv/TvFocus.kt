package com.zenvifen.vpn.ui.tv

import android.animation.ValueAnimator
import android.os.Build
import android.view.View

/**
 * Shared D-pad focus treatment so every focusable focuses the same way: a
 * [TvFocusDrawable] background plus a scale lift.
 *
 * - [bind] attaches the drawable as the view's background, sets the focus
 *   flags and animates both the drawable and the scale on focus changes.
 * - [snap] settles the drawable to the view's current focus state without
 *   animating.
 */
object TvFocus {
    /**
     * @param radiusPx corner radius of the focus drawable.
     * @param fill/[focusedFill]/[selectedFill] passed straight to
     *   [TvFocusDrawable].
     * @param scale lift the view to 1.035 on focus.
     * @param onFocus extra focus listener.
     */
    fun bind(
        view: View,
        radiusPx: Int,
        fill: Int = Tv.SURFACE,
        focusedFill: Int = Tv.SURFACE_LIGHT,
        selectedFill: Int = fill,
        scale: Boolean = true,
        ringOffsetPx: Int = 5,
        onFocus: ((Boolean) -> Unit)? = null
    ): TvFocusDrawable {
        val drawable =
            TvFocusDrawable(view.context, uf(view.context, radiusPx), fill, focusedFill, selectedFill, ringOffsetPx)
        view.background = drawable
        view.isFocusable = true
        // Focusable in touch mode too, so the focus state and its drawable still apply when touch
        // mode is active.
        view.isFocusableInTouchMode = true
        view.isClickable = true
        // Hides the platform highlight so only the drawable marks focus; the property exists only
        // from API 26.
        if (Build.VERSION.SDK_INT >= 26) view.defaultFocusHighlightEnabled = false
        var anim: ValueAnimator? = null
        // A view holds one focus listener; setting another later drops this treatment, so extra
        // handling goes through onFocus.
        view.setOnFocusChangeListener { v, hasFocus ->
            anim?.cancel()
            anim = ValueAnimator.ofFloat(drawable.focus, if (hasFocus) 1f else 0f).apply {
                duration = 160
                addUpdateListener { drawable.focus = it.animatedValue as Float }
                start()
            }
            if (scale) {
                v.animate()
                    .scaleX(if (hasFocus) 1.035f else 1f)
                    .scaleY(if (hasFocus) 1.035f else 1f)
                    .setDuration(180).setInterpolator(Tv.FOCUS_EASE).start()
            }
            onFocus?.invoke(hasFocus)
        }
        return drawable
    }

    /** Settle the drawable to the view's current focus state without animating. */
    fun snap(view: View) {
        (view.background as? TvFocusDrawable)?.focus = if (view.isFocused) 1f else 0f
    }
}

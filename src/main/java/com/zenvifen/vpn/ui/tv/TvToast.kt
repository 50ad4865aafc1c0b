package com.zenvifen.vpn.ui.tv

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvifen.vpn.R

/**
 * Overlay toasts + action/hint bar. A transient icon+message chip animates in
 * at top-center and self-dismisses after 2.6s. Identified by tag so repeated
 * calls replace.
 */
object TvToast {

    private const val TAG = "tv_toast"
    private const val SHOW_MS = 2600L

    /** Show [text] in [layer] (the overlay FrameLayout supplied per screen). */
    fun show(layer: FrameLayout, text: CharSequence, kind: TvToastKind) {
        val ctx = layer.context
        // Replace any existing toast.
        layer.findViewWithTag<View>(TAG)?.let { old ->
            old.animate().cancel()
            layer.removeView(old)
        }

        val (icon, iconColor) = when (kind) {
            TvToastKind.OK -> R.drawable.ic_sym_check_circle to Tv.PRIMARY
            TvToastKind.OFF -> R.drawable.ic_sym_power to Tv.TEXT_4
            TvToastKind.STAR -> R.drawable.ic_sym_star_filled to Tv.PRIMARY
            TvToastKind.INFO -> R.drawable.ic_sym_info to Tv.TEXT_2
        }

        val toast = ctx.hbox(gap = 16).apply {
            tag = TAG
            background = roundRect(Tv.SURFACE_LIGHT, ctx.uf(24))
            setPadding(ctx.u(34), ctx.u(22), ctx.u(34), ctx.u(22))
            elevation = ctx.uf(36)
            addView(ctx.tvIcon(icon, 34, iconColor))
            addView(ctx.tvText(text, 28, Tv.Font.INST_500, Tv.TEXT))
        }
        layer.addView(
            toast,
            FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = ctx.u(40)
            },
        )

        toast.alpha = 0f
        // The chip starts fully transparent, 16 design px (8dp) above its slot, and slides down
        // into place while fading in.
        toast.translationY = -ctx.uf(16)
        toast.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(260)
            .setInterpolator(Tv.OUT_EASE)
            .start()

        // The delay counts from the start of the fade-in, so the chip stays up about 2.6s before
        // its 200ms fade-out begins.
        toast.postDelayed({
            toast.animate()
                .alpha(0f)
                .translationY(-ctx.uf(16))
                .setDuration(200)
                .withEndAction { layer.removeView(toast) }
                .start()
        }, SHOW_MS)
    }

    /**
     * Render the bottom action bar into [bar]: a row of `[KEY] label` pairs.
     * Does nothing when the same hint set is already shown (checked via the
     * bar's tag), otherwise clears previous content and rebuilds it.
     */
    fun renderHints(bar: LinearLayout, hints: List<TvHint>) {
        val ctx = bar.context
        // The signature joins each key and label with "|" between hints, e.g. [("OK","Select"),
        // ("BACK","Close")] gives "OKSelect|BACKClose".
        val sig = hints.joinToString("|") { "${it.key}${it.label}" }
        // The bar's tag holds the last signature, so repeated calls with equal hints keep the
        // existing views untouched.
        if (bar.tag == sig) return
        bar.tag = sig
        bar.removeAllViews()
        for (h in hints) {
            val pair = ctx.hbox(gap = 14)
            val key = ctx.tvText(h.key, 21, Tv.Font.INST_600, Tv.TEXT_2).apply {
                gravity = Gravity.CENTER
                minWidth = ctx.u(60)
                setPadding(ctx.u(14), 0, ctx.u(14), 0)
                background = roundRect(Tv.BORDER_SUBTLE, ctx.uf(12))
            }
            pair.addView(key, lp(WRAP, ctx.u(44)))
            pair.addView(ctx.tvText(h.label, 24, Tv.Font.INST_400, Tv.TEXT_3))
            bar.addView(pair)
        }
    }
}

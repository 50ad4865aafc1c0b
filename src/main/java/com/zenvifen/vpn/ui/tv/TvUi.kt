package com.zenvifen.vpn.ui.tv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.zenvifen.vpn.R

/**
 * Helpers that turn raw Android `View`s into the TV widgets the rest of the
 * app uses. Sizes are expressed in design pixels, which are converted to dp at
 * half their value, so callers write `ctx.u(60)` for a 60px design size.
 */

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

// ---- Design pixels --------------------------------------------------------

fun Context.u(px: Number): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px.toFloat() / 2f, resources.displayMetrics).toInt()

fun Context.uf(px: Number): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px.toFloat() / 2f, resources.displayMetrics)

fun View.u(px: Number): Int = context.u(px)

fun View.uf(px: Number): Float = context.uf(px)

// ---- Text -----------------------------------------------------------------

/** Themed text view; a [lineHeight] above 0 is used as a line-spacing multiplier. */
fun Context.tvText(
    text: CharSequence = "",
    sizePx: Int,
    font: Tv.Font = Tv.Font.INST_400,
    color: Int = Tv.TEXT,
    letterSpacing: Float = 0f,
    lineHeight: Float = 0f,
    mono: Boolean = false,
    singleLine: Boolean = true,
): TextView = TextView(this).apply {
    this.text = text
    // Text size is also half the design px, in dp rather than sp, so the system font-scale setting
    // does not enlarge it.
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizePx / 2f)
    typeface = Tv.typeface(context, font)
    setTextColor(color)
    // Without font padding the text height follows the font metrics alone, so text centres in
    // fixed-height boxes like the 44px key chips.
    includeFontPadding = false
    this.letterSpacing = letterSpacing
    if (lineHeight > 0f) setLineSpacing(0f, lineHeight)
    // OpenType tabular figures give every digit the same width, so changing numbers do not shift
    // sideways.
    if (mono) fontFeatureSettings = "tnum"
    if (singleLine) {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
}

// ---- Icon -----------------------------------------------------------------

fun Context.tvIcon(@DrawableRes res: Int, sizePx: Int, color: Int): ImageView =
    ImageView(this).apply {
        setImageDrawable(tinted(res, color))
        layoutParams = LinearLayout.LayoutParams(u(sizePx), u(sizePx))
    }

fun Context.tinted(@DrawableRes res: Int, color: Int): Drawable? =
    AppCompatResources.getDrawable(this, res)?.mutate()?.also { d ->
        DrawableCompat.setTint(d, color)
    }

fun ImageView.tint(color: Int) {
    // The tint applies to whatever drawable is set. Drawables from tinted() are already mutated,
    // so the tint stays local to this view.
    drawable?.let { DrawableCompat.setTint(it, color) }
}

// ---- Layout boxes ---------------------------------------------------------

fun Context.hbox(gap: Int = 0, gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        this.gravity = gravity
        if (gap > 0) setGap(gap, horizontal = true)
        // Lets children draw past this box's bounds and padding instead of being cut off.
        clipChildren = false
        clipToPadding = false
    }

fun Context.vbox(gap: Int = 0, gravity: Int = Gravity.START): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        this.gravity = gravity
        if (gap > 0) setGap(gap, horizontal = false)
        clipChildren = false
        clipToPadding = false
    }

/** Inter-child gap via transparent dividers. */
fun LinearLayout.setGap(gapPx: Int, horizontal: Boolean = orientation == LinearLayout.HORIZONTAL) {
    dividerDrawable = GradientDrawable().apply {
        // Only the main-axis size matters. The cross axis is a 1px placeholder, and the gap is
        // converted from design px, e.g. 16 becomes 8dp.
        if (horizontal) setSize(u(gapPx), 1) else setSize(1, u(gapPx))
        setColor(Color.TRANSPARENT)
    }
    // Dividers go only between children, never at the ends, so a box with one child shows no gap.
    showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
}

fun lp(w: Int = WRAP, h: Int = WRAP, weight: Float = 0f): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(w, h, weight)

fun View.margins(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): View {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(u(left), u(top), u(right), u(bottom))
    return this
}

// ---- Backgrounds ----------------------------------------------------------

fun roundRect(color: Int, radius: Float, strokeColor: Int = 0, strokeWidth: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        // strokeWidth is taken as raw px, not design px, unlike the radius, which callers pass
        // already converted.
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

fun circle(color: Int): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

/** A solid circular dot. sizePx in design px. */
fun Context.dot(sizePx: Int, color: Int): View =
    View(this).apply {
        background = circle(color)
        layoutParams = LinearLayout.LayoutParams(u(sizePx), u(sizePx))
    }

fun Context.iconTile(
    widthPx: Int, heightPx: Int, radiusPx: Int, bg: Int, @DrawableRes icon: Int, iconPx: Int, iconColor: Int,
): FrameLayout =
    FrameLayout(this).apply {
        background = roundRect(bg, uf(radiusPx))
        addView(tvIcon(icon, iconPx, iconColor).apply {
            // Replaces the LinearLayout params tvIcon set, since this parent is a FrameLayout, and
            // centres the icon in the tile.
            layoutParams = FrameLayout.LayoutParams(u(iconPx), u(iconPx), Gravity.CENTER)
        })
        // The tile's own params assume a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(u(widthPx), u(heightPx))
    }

// ---- Button (rectangular primitive) ---------------------------------------

/**
 * Rectangular button hugging its content: an optional icon and a label in a
 * row, with background, focus color, text color and font chosen by [kind],
 * and focus handling bound through TvFocus. Sizes are in design px.
 */
fun Context.tvButton(
    label: CharSequence,
    kind: TvButtonKind,
    heightPx: Int,
    radiusPx: Int,
    textPx: Int,
    @DrawableRes iconRes: Int? = null,
    iconPx: Int = 32,
    paddingPx: Int = 0,
    gapPx: Int = 12,
): LinearLayout {
    val (bg, focus, fg, font) = when (kind) {
        // For LIGHT and DANGER the focus colour equals the resting background.
        TvButtonKind.LIGHT -> Quad(Tv.TEXT, Tv.TEXT, Tv.BG, Tv.Font.INST_600)
        TvButtonKind.SECONDARY -> Quad(Tv.BORDER_SUBTLE, Tv.PRESSED, Tv.TEXT_2, Tv.Font.INST_500)
        TvButtonKind.DANGER -> Quad(Tv.DANGER_BG, Tv.DANGER_BG, Tv.DANGER_FG, Tv.Font.INST_500)
    }
    return hbox(gap = gapPx, gravity = Gravity.CENTER).apply {
        setPadding(u(paddingPx), 0, u(paddingPx), 0)
        if (iconRes != null) addView(tvIcon(iconRes, iconPx, fg))
        addView(tvText(label, textPx, font, fg))
        layoutParams = lp(WRAP, u(heightPx))
        TvFocus.bind(this, radiusPx, bg, focus)
    }
}

/** Four values for one destructuring, like [Pair] and [Triple]. */
private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

// ---- Motion ---------------------------------------------------------------

internal fun ValueAnimator.doOnEnd(block: () -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        // Animator calls onAnimationEnd after a cancel as well, so [block] runs on both normal end
        // and cancel.
        override fun onAnimationEnd(animation: Animator) = block()
    })
}

// ---- Wordmark / brand -----------------------------------------------------

/** Brand row: the fox logo followed by the app name. */
fun Context.tvBrand(): LinearLayout = hbox(gap = 18).apply {
    addView(ImageView(context).apply {
        setImageResource(R.drawable.fox_logo)
    }, lp(u(56), u(56)))
    addView(tvText("Zenvifen VPN", 32, Tv.Font.SORA_600, Tv.TEXT, letterSpacing = -0.01f))
}

// ---- Safe-area root -------------------------------------------------------

/**
 * Screen root with the TV safe-area padding applied (96 left/right, 54 top,
 * 134 bottom, in design px). Children are not clipped to the padding.
 */
fun Context.tvSafeArea(): FrameLayout = FrameLayout(this).apply {
    // In dp this is 48 left/right, 27 top, 67 bottom.
    setPadding(u(96), u(54), u(96), u(134))
    clipChildren = false
    clipToPadding = false
}

// ---- Accent ---------------------------------------------------------------

/** [text] with the first [accent] inside it in the main text colour. */
fun accentText(text: CharSequence, accent: String): CharSequence {
    val at = text.indexOf(accent)
    if (accent.isEmpty() || at < 0) return text
    return SpannableString(text).apply {
        setSpan(ForegroundColorSpan(Tv.TEXT), at, at + accent.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

// ---- Function forms -------------------------------------------------------
// The same helpers with the context or view as the first argument. Their JVM names differ,
// since the receiver forms compile to static methods with the same parameters.

@JvmName("uOf") fun u(ctx: Context, px: Number): Int = ctx.u(px)
@JvmName("ufOf") fun uf(ctx: Context, px: Number): Float = ctx.uf(px)
@JvmName("ufOfView") fun uf(view: View, px: Number): Float = view.uf(px)
@JvmName("tintOf") fun tint(view: ImageView, color: Int) = view.tint(color)
@JvmName("tvSafeAreaOf") fun tvSafeArea(ctx: Context): FrameLayout = ctx.tvSafeArea()
@JvmName("dotOf") fun dot(ctx: Context, sizePx: Int, color: Int): View = ctx.dot(sizePx, color)
@JvmName("tvIconOf") fun tvIcon(ctx: Context, @DrawableRes res: Int, sizePx: Int, color: Int): ImageView =
    ctx.tvIcon(res, sizePx, color)
@JvmName("hboxOf") fun hbox(ctx: Context, spacing: Int = 0, gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout =
    ctx.hbox(spacing, gravity)
@JvmName("vboxOf") fun vbox(ctx: Context, spacing: Int = 0, gravity: Int = Gravity.START): LinearLayout =
    ctx.vbox(spacing, gravity)

@JvmName("tvTextOf")
fun tvText(
    ctx: Context, text: CharSequence = "", sizePx: Int, font: Tv.Font = Tv.Font.INST_400, color: Int = Tv.TEXT,
    letterSpacing: Float = 0f, lineHeight: Float = 0f, monospace: Boolean = false, singleLine: Boolean = true,
): TextView = ctx.tvText(text, sizePx, font, color, letterSpacing, lineHeight, monospace, singleLine)

@JvmName("tvButtonOf")
fun tvButton(
    ctx: Context, label: CharSequence, kind: TvButtonKind, heightPx: Int, radiusPx: Int, textPx: Int,
    @DrawableRes iconRes: Int? = null, iconPx: Int = 32, paddingPx: Int = 0, gapPx: Int = 12,
): LinearLayout = ctx.tvButton(label, kind, heightPx, radiusPx, textPx, iconRes, iconPx, paddingPx, gapPx)

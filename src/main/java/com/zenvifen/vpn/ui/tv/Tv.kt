package com.zenvifen.vpn.ui.tv

import android.content.Context
import android.graphics.Typeface
import android.view.animation.PathInterpolator
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.zenvifen.vpn.R

/**
 * TV design system: the shared colors, motion curves and fonts used by every
 * TV screen and dialog. The palette is a single fixed dark palette.
 *
 * Colors are raw ARGB ints.
 */
object Tv {
    /* ── Surfaces ──────────────────────────────────────────────────────────── */
    const val BG = 0xFF191615.toInt()
    const val SURFACE = 0xFF221E1C.toInt()
    const val SURFACE_LOW = 0xFF1D1A18.toInt()
    const val SURFACE_LIGHT = 0xFF302B28.toInt()
    const val SURFACE_HIGH = 0xFF2A2523.toInt()
    const val BORDER = 0xFF3A3431.toInt()
    const val BORDER_SUBTLE = 0xFF2B2624.toInt()

    /* ── Accents & status ──────────────────────────────────────────────────── */
    const val PRIMARY = 0xFFFF8A3D.toInt()
    const val ONLINE = 0xFF8FAE7A.toInt()
    const val SUCCESS = 0xFF7ACD5E.toInt()
    const val WARNING = 0xFFE3B341.toInt()
    const val DANGER = 0xFFC9806F.toInt()
    const val DANGER_FG = 0xFFE39B88.toInt()
    const val DANGER_BG = 0xFF3A2724.toInt()
    const val PRESSED = 0xFF37312E.toInt()
    const val DNS_SELECTED = 0xFF2A241E.toInt()

    /* ── Ink ───────────────────────────────────────────────────────────────── */
    const val TEXT = 0xFFEDE7E2.toInt()
    const val TEXT_2 = 0xFFC6BDB6.toInt()
    const val TEXT_3 = 0xFF968D86.toInt()
    const val TEXT_4 = 0xFF8A8078.toInt()
    const val DISABLED = 0xFF6F665F.toInt()
    const val DISABLED_2 = 0xFF5C534D.toInt()
    const val ICON = 0xFFA49A92.toInt()

    /**
     * Alpha byte 0xBD is 189 of 255, so the scrim covers about 74% of whatever lies behind it.
     */
    const val SCRIM = 0xBD0A0806.toInt()
    /**
     * Alpha 0 makes the other channels irrelevant: fully transparent.
     */
    const val TRANSPARENT = 0

    /* ── Motion ────────────────────────────────────────────────────────────── */
    /** Focus easing: decelerate into place with a slight overshoot past 1. */
    val FOCUS_EASE = PathInterpolator(.2f, .9f, .3f, 1.2f)
    /** Clean decelerate for values that must not overshoot. */
    val OUT_EASE = PathInterpolator(.22f, 1f, .36f, 1f)
    /** Quick overshoot-and-settle for selection toggles. */
    val SWITCH_EASE = PathInterpolator(.18f, .92f, .28f, 1.28f)

    /* ── Typography ────────────────────────────────────────────────────────── */
    // Cache by font; a failed load (null) is looked up again on the next call.
    private val fonts = HashMap<Font, Typeface?>()

    /**
     * Returns null when the font cannot be loaded, so callers need a fallback. The context of the
     * first successful call supplies the cached Typeface for every later caller.
     */
    fun typeface(context: Context, font: Font): Typeface? =
        fonts[font] ?: run {
            // ResourcesCompat.getFont without a callback loads synchronously, which is why results
            // are kept.
            val loaded = ResourcesCompat.getFont(context, font.res)
            fonts[font] = loaded
            loaded
        }

    /**
     * Names pair a family with a weight: 400 regular, 500 medium, 600 semibold.
     */
    enum class Font(@FontRes val res: Int) {
        SORA_500(R.font.sora_medium),
        SORA_600(R.font.sora_semibold),
        INST_400(R.font.instrument_sans_regular),
        INST_500(R.font.instrument_sans_medium),
        INST_600(R.font.instrument_sans_semibold)
    }
}

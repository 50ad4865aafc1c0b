/*
 * Turns a UserDto's subscription state into display strings and color resource ids for the home
 * header, the home strip and the profile, and formats the raw expiry date. Every text and color
 * method checks the cases in the same order: an inactive subscription first, then daysLeft <= 0 as
 * the last day, then a count. An inactive user with days left therefore still shows as expired.
 * The color methods return resource ids, not color ints. The header color uses a 7-day threshold,
 * while the strip and profile colors use 3.
 */
package com.zenvifen.vpn.utils

import android.content.Context
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.UserDto
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Одно место, где единообразно показываем остаток по подписке/пробному периоду —
 * на главном экране (полоса под заголовком) и в профиле.
 */
object AccountFormat {
    /**
     * Threshold for the warning color in the strip and the profile: daysLeft 3 gives warning, and
     * 4 falls through to the neutral or success color.
     */
    private const val SOON_DAYS = 3
    /**
     * Wider threshold used only by homeHeaderColor: daysLeft 7 already gets the primary color.
     */
    private const val HEADER_SOON_DAYS = 7

    /**
     * getQuantityString picks the plural form from n and also substitutes n into the string, so n
     * is passed twice.
     */
    fun days(context: Context, n: Int): String =
        context.resources.getQuantityString(R.plurals.days_left, n, n)

    /**
     * A negative daysLeft counts as having no info, but 0 counts as info (the last day).
     */
    fun hasDaysInfo(user: UserDto?): Boolean = user != null && user.daysLeft >= 0

    // ── Главный экран ────────────────────────────────────────────────────────
    /** Строка-заголовок главного экрана. */
    fun homeHeaderText(context: Context, user: UserDto): String = when {
        // Checked before daysLeft, so an expired subscription never shows a day count.
        !user.isSubscriptionActive -> context.getString(R.string.home_header_expired)
        // Reached only for an active subscription, and negative values also land here.
        user.daysLeft <= 0 -> context.getString(R.string.home_header_last_day)
        // Длинный остаток — в месяцах (60 дней ⇒ 2 мес), а не «60 дней».
        user.daysLeft >= 60 -> {
            // Adding 15 before integer division rounds to the nearest month, with halves going up:
            // 74 gives 89/30 = 2 and 75 gives 90/30 = 3.
            val m = (user.daysLeft + 15) / 30
            context.resources.getQuantityString(R.plurals.months_left, m, m)
        }
        else -> days(context, user.daysLeft)
    }

    /** Цвет заголовка: приглушённый, но основной — когда подписка истекла или скоро дедлайн. */
    fun homeHeaderColor(user: UserDto): Int =
        if (!user.isSubscriptionActive || user.daysLeft <= HEADER_SOON_DAYS) R.color.color_primary
        else R.color.color_muted_label

    /** Строка в полосе-подсказке под статусом. */
    fun homeStripText(context: Context, user: UserDto): String = when {
        // The strip uses the same case order as the header, but it always counts in days, even for
        // long remainders.
        !user.isSubscriptionActive -> context.getString(R.string.home_sub_expired)
        user.daysLeft <= 0 -> context.getString(R.string.home_sub_last_day)
        else -> context.getString(R.string.home_sub_left, days(context, user.daysLeft))
    }

    /** Цвет предупреждающей полосы: красный/оранжевый, когда остаток мал. */
    fun homeStripColor(user: UserDto): Int = when {
        !user.isSubscriptionActive -> R.color.color_danger
        // Only an active subscription reaches this check, so 1 to 3 days give warning and 0 or
        // less also gives warning.
        user.daysLeft <= SOON_DAYS -> R.color.color_warning
        else -> R.color.color_muted
    }

    // ── Профиль: «Подписка» ──────────────────────────────────────────────────
    fun subscriptionText(context: Context, user: UserDto): String = when {
        !user.isSubscriptionActive -> context.getString(R.string.profile_sub_expired)
        user.daysLeft <= 0 -> context.getString(R.string.profile_sub_last_day)
        else -> context.getString(R.string.profile_sub_active, days(context, user.daysLeft))
    }

    /**
     * Same thresholds as homeStripColor, but a comfortable remainder shows success instead of
     * muted.
     */
    fun subscriptionColor(user: UserDto): Int = when {
        !user.isSubscriptionActive -> R.color.color_danger
        user.daysLeft <= SOON_DAYS -> R.color.color_warning
        else -> R.color.color_success
    }

    /** `"2026-05-29 13:31:56"` → `"29 мая 2026"`. */
    fun expiryDate(raw: String?, locale: Locale = Locale.getDefault()): String? {
        // Null, empty and whitespace-only input all yield null, so callers can hide the date.
        if (raw.isNullOrBlank()) return null
        return try {
            // Parsing uses Locale.US so the fixed numeric pattern does not depend on the device
            // locale. A new SimpleDateFormat is built per call because instances are not
            // thread-safe. A null parse result also returns null.
            val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw) ?: return null
            // MMMM gives the full month name in the requested locale, in the grammatical form that
            // locale's formatter supplies.
            SimpleDateFormat("d MMMM yyyy", locale).format(parsed)
        } catch (e: Exception) {
            // Any malformed input is turned into null rather than an error.
            null
        }
    }
}

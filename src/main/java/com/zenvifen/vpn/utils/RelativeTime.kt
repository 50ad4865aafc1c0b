package com.zenvifen.vpn.utils

import android.content.Context
import android.text.format.DateUtils
import com.zenvifen.vpn.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Device "last seen" times from the backend's ISO timestamps: "just now", "N minutes ago",
 * "N hours ago", "yesterday", then the date.
 */
object RelativeTime {
    /**
     * A peer that made a handshake within this window counts as online. Active tunnels renew the
     * handshake every 2 minutes, so 3 minutes leaves room for one late renewal.
     */
    private const val ONLINE_WINDOW_MS = 3 * DateUtils.MINUTE_IN_MILLIS

    /** UTC is assumed when the text has no offset. */
    private val PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
    )

    /** Epoch milliseconds of [iso], or null for a null, blank or unreadable text. */
    fun parse(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val text = iso.trim()
        return PATTERNS.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(text)?.time
            }.getOrNull()
        }
    }

    fun isOnline(iso: String?, now: Long = System.currentTimeMillis()): Boolean {
        val at = parse(iso) ?: return false
        return now - at < ONLINE_WINDOW_MS
    }

    fun format(context: Context, at: Long, now: Long = System.currentTimeMillis()): String {
        // A time slightly ahead of this clock (skew) reads as "just now".
        val ago = (now - at).coerceAtLeast(0)
        val res = context.resources
        if (ago < DateUtils.MINUTE_IN_MILLIS) return context.getString(R.string.st_rel_just_now)
        if (ago < DateUtils.HOUR_IN_MILLIS) {
            val m = (ago / DateUtils.MINUTE_IN_MILLIS).toInt()
            return res.getQuantityString(R.plurals.st_rel_minutes, m, m)
        }
        if (ago < DateUtils.DAY_IN_MILLIS) {
            val h = (ago / DateUtils.HOUR_IN_MILLIS).toInt()
            return res.getQuantityString(R.plurals.st_rel_hours, h, h)
        }
        val then = Calendar.getInstance().apply { timeInMillis = at }
        val yesterday = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, -1) }
        if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        ) {
            return context.getString(R.string.st_rel_yesterday)
        }
        val sameYear = then.get(Calendar.YEAR) == Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.YEAR)
        return SimpleDateFormat(if (sameYear) "d MMM" else "d MMM yyyy", Locale.getDefault()).format(then.time)
    }
}

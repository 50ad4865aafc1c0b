package com.zenvifen.vpn.utils

import android.content.Context
import com.zenvifen.vpn.R
import java.util.Locale

/** Byte counts and the connection timer as shown on the home screen and in the update sheet. */
object TrafficFormat {
    private const val KB = 1024L
    private const val MB = KB * 1024
    private const val GB = MB * 1024

    /** "512 B", "1.5 KB", "12.3 MB", "2.0 GB" (binary units, one decimal above bytes). */
    fun bytes(context: Context, bytes: Long): String {
        val b = bytes.coerceAtLeast(0)
        return when {
            b < KB -> "$b ${context.getString(R.string.unit_b)}"
            b < MB -> "${oneDecimal(context, b, KB)} ${context.getString(R.string.unit_kb)}"
            b < GB -> "${oneDecimal(context, b, MB)} ${context.getString(R.string.unit_mb)}"
            else -> "${oneDecimal(context, b, GB)} ${context.getString(R.string.unit_gb)}"
        }
    }

    /** Elapsed time as "HH:MM:SS"; hours keep counting past 99. Negative values show as zero. */
    fun duration(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
    }

    /** "27.1 MB". */
    fun megabytes(context: Context, bytes: Long): String =
        "${megabytesValue(context, bytes)} ${context.getString(R.string.unit_mb)}"

    /** The number of [megabytes] without the unit, for "12.3 of 27.1 MB". */
    fun megabytesValue(context: Context, bytes: Long): String = oneDecimal(context, bytes.coerceAtLeast(0), MB)

    private fun oneDecimal(context: Context, bytes: Long, unit: Long): String =
        String.format(context.resources.configuration.locales[0] ?: Locale.getDefault(), "%.1f", bytes.toDouble() / unit)
}

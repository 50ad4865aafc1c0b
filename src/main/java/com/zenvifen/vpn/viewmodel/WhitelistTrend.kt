package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.utils.WhitelistState

/**
 * Сглаживание шумного whitelist-сенсора. Две защиты против постоянного U-turn:
 *
 *  - [confirmNormal]: из RESTRICTED возвращаемся в NORMAL, только увидев
 *    confirmNormal нормальных проб подряд.
 *  - [minimumHoldMs]: после любой принятой смены следующая не меньше чем через
 *    это время, иначе изменение игнорируется.
 *
 * Вход в RESTRICTED подтверждения не требует (принимается сразу, если не
 * действует [minimumHoldMs]).
 */
class WhitelistTrend(
    private val confirmNormal: Int = 2,
    private val minimumHoldMs: Long = 0L,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    var restricted: Boolean? = null
        private set

    private var changedAt: Long? = null
    private var normalStreak = 0

    // Before the first accepted change, changedAt is null and nothing is held. With minimumHoldMs
    // = 0 it never holds.
    private val holding: Boolean
        get() = changedAt?.let { now() - it < minimumHoldMs } ?: false

    /** Возвращает новое (принятое) значение restricted, либо null, если без смены. */
    fun update(state: WhitelistState): Boolean? = when (state) {
        WhitelistState.RESTRICTED -> {
            normalStreak = 0
            // A RESTRICTED sample also resets the NORMAL streak, so confirmation starts again from
            // zero.
            if (restricted == true) null else change(true)
        }
        WhitelistState.NORMAL -> {
            normalStreak++
            when {
                // The first NORMAL sets the baseline silently: it returns null and starts no hold.
                restricted == null -> { restricted = false; null }
                // With confirmNormal = 2, two NORMAL samples in a row are needed. If a hold blocks
                // the change, the streak keeps counting, so the first NORMAL after the hold ends
                // switches at once.
                restricted == true && normalStreak >= confirmNormal -> change(false)
                else -> null
            }
        }
        else -> null // неизвестный сигнал — последнее устоявшееся состояние остаётся
    }

    private fun change(value: Boolean): Boolean? {
        // A rejected change leaves restricted and changedAt untouched, so a held RESTRICTED must
        // arrive again.
        if (holding) return null
        restricted = value
        changedAt = now()
        return value
    }

    companion object {
        /**
         * Two minutes. This is not the constructor default, which is 0.
         */
        const val DEFAULT_HOLD_MS = 120_000L
    }
}

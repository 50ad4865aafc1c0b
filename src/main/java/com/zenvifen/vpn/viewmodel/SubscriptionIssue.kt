package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.UserDto

/**
 * Узкий набор причин, почему пользователь не может войти в VPN,
 * и то, что из этого нужно показать в UI.
 *
 * Пользователь может не понимать сервисную терминологию (“HWID”, “device limit”,
 * “subscription expired”). Поэтому держим несколько action‑кнопок, которые ведут
 * на следующий шаг.
 */
sealed class SubscriptionIssue {
    object Missing : SubscriptionIssue()
    data class Notices(val notices: List<String>) : SubscriptionIssue()
    object Expired : SubscriptionIssue()
    data class DeviceLimit(val slots: HwidSlotsDto) : SubscriptionIssue()
    data class Failed(val reason: String) : SubscriptionIssue()
    object Empty : SubscriptionIssue()

    enum class Action { RETRY, BOT, FREE_SLOT, SUPPORT }

    companion object {
        fun diagnose(
            notices: List<String>,
            slots: HwidSlotsDto?,
            user: UserDto?,
        ): SubscriptionIssue = when {
            // Expired is checked first, so an inactive subscription wins over a full device list
            // and over any notices.
            user != null && !user.isSubscriptionActive -> Expired
            // The device limit also applies when slots are not full but this device is
            // unregistered and other devices already occupy the list. A null or empty device list
            // with free slots does not count.
            slots != null && (slots.full || (!slots.thisDeviceRegistered && slots.devices.orEmpty().isNotEmpty()))
                -> DeviceLimit(slots)
            else -> {
                // With no blocking condition, notices are shown if there are any; otherwise the
                // result is Empty.
                if (notices.isNotEmpty()) Notices(notices) else Empty
            }
        }
    }

    val action: Action
        get() = when (this) {
            is Missing -> Action.BOT
            is Expired -> Action.BOT
            is DeviceLimit -> Action.FREE_SLOT
            is Notices -> Action.RETRY
            is Empty -> Action.RETRY
            is Failed -> Action.RETRY
        }

    /** Вторичное действие — обычно Support, если основной шаг не помог. */
    val secondaryAction: Action?
        get() = when (this) {
            is DeviceLimit -> null
            is Notices -> Action.SUPPORT
            is Empty -> Action.SUPPORT
            is Missing -> Action.SUPPORT
            is Expired -> Action.SUPPORT
            is Failed -> null
        }

    /**
     * Only Notices and Empty retry on their own; the other states wait for the user's action.
     */
    val retriesByItself: Boolean
        get() = this is Notices || this is Empty
}

package com.zenvifen.vpn.utils

import com.zenvifen.vpn.R

enum class WhitelistState {
    /**
     * detect never returns CHECKING; it is never produced by detection itself.
     */
    CHECKING,       // Идет проверка
    NORMAL,        // Мировые сайты достижимы
    RESTRICTED,    // Мировые сайты недоступны, но РФ-сайты (whitelist) работают
    OFFLINE        // Нет маршрута ни к одному из эталонных сайтов
}

/** The state's text, as Home and the diagnostics screen show it. */
val WhitelistState.labelRes: Int get() = when (this) {
    WhitelistState.CHECKING -> R.string.whitelist_state_checking
    WhitelistState.NORMAL -> R.string.whitelist_state_normal
    WhitelistState.RESTRICTED -> R.string.whitelist_state_restricted
    WhitelistState.OFFLINE -> R.string.whitelist_state_offline
}

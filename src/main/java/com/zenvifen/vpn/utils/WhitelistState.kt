package com.zenvifen.vpn.utils

enum class WhitelistState {
    /**
     * detect never returns CHECKING; it is never produced by detection itself.
     */
    CHECKING,       // Идет проверка
    NORMAL,        // Мировые сайты достижимы
    RESTRICTED,    // Мировые сайты недоступны, но РФ-сайты (whitelist) работают
    OFFLINE        // Нет маршрута ни к одному из эталонных сайтов
}

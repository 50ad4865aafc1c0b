package com.zenvifen.vpn.api

/** Хост из `/configs`; ссылается на свой интерфейс через interfaceId. */
data class ConfigHostDto(
    val id: Int,
    val name: String = "",
    val countryCode: String = "",
    val interfaceId: Int = 0,
    val isPremium: Boolean = false,
    // Endpoint (host[:port]) для endpoint-override локальной сборки .conf;
    // бэк может не отдать — fallback на Endpoint из AWG-conf интерфейса.
    val endpoint: String? = null,
)

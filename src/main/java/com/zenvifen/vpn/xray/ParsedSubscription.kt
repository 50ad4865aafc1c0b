package com.zenvifen.vpn.xray

/** Разобранная подписка: сервера + предупреждения. */
data class ParsedSubscription(
    val profiles: List<XrayProfile>,
    val notices: List<String>,
)

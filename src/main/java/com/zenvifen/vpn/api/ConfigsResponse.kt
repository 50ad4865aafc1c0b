package com.zenvifen.vpn.api

/**
 * Ответ `/configs`: интерфейсы с ГОТОВЫМ AWG-.conf + плоский список хостов,
 * каждый из которых указывает на интерфейс через interfaceId.
 */
data class ConfigsResponse(
    val interfaces: List<InterfaceConfigDto> = emptyList(),
    val hosts: List<ConfigHostDto> = emptyList(),
    // Время выдачи.
    val issuedAt: String? = null,
)

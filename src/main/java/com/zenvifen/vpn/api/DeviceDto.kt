/*
 * Describes one device; every field defaults, so a no-argument instance has id 0 and isActive
 * true.
 */
package com.zenvifen.vpn.api

data class DeviceDto(
    val id: Int = 0,
    val name: String = "",
    val serverName: String = "",
    val internalIp: String? = null,
    val appDeviceUuid: String? = null,
    val deviceModel: String? = null,
    val isActive: Boolean = true,
    val createdAt: String? = null,
    val lastHandshakeAt: String? = null,
)

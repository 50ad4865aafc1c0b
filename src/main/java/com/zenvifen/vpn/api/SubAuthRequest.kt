/*
 * Holds a subscription key plus device model, name and UUID; the client IP may be omitted.
 */
package com.zenvifen.vpn.api

data class SubAuthRequest(
    val subKey: String,
    val deviceModel: String,
    val deviceName: String,
    val deviceUuid: String,
    val clientIp: String? = null,
)

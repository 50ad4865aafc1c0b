/*
 * Connect request for one server and device; isReconnect defaults to false, clientIp to null.
 */
package com.zenvifen.vpn.api

data class ConnectRequest(
    val serverId: Int,
    val deviceId: String,
    val deviceModel: String,
    val deviceName: String,
    val deviceUuid: String,
    val isReconnect: Boolean = false,
    val clientIp: String? = null,
)

/*
 * Names a device by deviceId, deviceUuid or both; each defaults to null.
 */
package com.zenvifen.vpn.api

data class DeviceRefRequest(
    val deviceId: Int? = null,
    val deviceUuid: String? = null,
)

/*
 * Holds a list of devices that is empty when not supplied.
 */
package com.zenvifen.vpn.api

data class DevicesResponse(val devices: List<DeviceDto> = emptyList())

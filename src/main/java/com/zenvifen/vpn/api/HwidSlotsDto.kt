package com.zenvifen.vpn.api

/**
 * Snapshot of the user's HWID device slots: the slot [limit] and the registered [devices].
 */
data class HwidSlotsDto(
    val limit: Int = 0,
    val devices: List<HwidSlotDto>? = emptyList(),
    /** Whether this device is among [devices]. */
    val thisDeviceRegistered: Boolean = false,
    /** Whether all slots are taken. */
    val full: Boolean = false,
)

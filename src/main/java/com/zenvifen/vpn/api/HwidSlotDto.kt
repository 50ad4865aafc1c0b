/*
 * Describes one hwid slot; every string defaults to empty, current to false.
 */
package com.zenvifen.vpn.api

data class HwidSlotDto(
    val hwid: String = "",
    val name: String = "",
    val os: String = "",
    val app: String = "",
    val createdAt: String = "",
    val current: Boolean = false,
)

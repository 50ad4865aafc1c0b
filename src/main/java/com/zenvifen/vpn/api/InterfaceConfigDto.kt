/*
 * Pairs an integer interface id with its configuration text, immutably.
 */
package com.zenvifen.vpn.api

data class InterfaceConfigDto(val interfaceId: Int, val conf: String)

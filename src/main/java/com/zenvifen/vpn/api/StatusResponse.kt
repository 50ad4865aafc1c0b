/*
 * Carries a nullable user and a subscription flag that defaults to false.
 */
package com.zenvifen.vpn.api

data class StatusResponse(
    val user: com.zenvifen.vpn.api.UserDto?,
    val hasActiveSubscription: Boolean = false,
)

/*
 * Holds a success flag, an error that defaults to null, and a nullable token, user and server
 * list.
 */
package com.zenvifen.vpn.api

data class SubAuthResponse(
    val success: Boolean,
    val error: String? = null,
    val token: String?,
    val user: com.zenvifen.vpn.api.UserDto?,
    val servers: List<com.zenvifen.vpn.api.ServerDto>?,
)

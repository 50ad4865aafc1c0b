/*
 * Auth answer; user and servers may be absent, hence nullable.
 */
package com.zenvifen.vpn.api

data class AuthResponse(
	val success: Boolean,
	val error: String? = null,
	val user: UserDto?,
	val servers: List<ServerDto>?,
)

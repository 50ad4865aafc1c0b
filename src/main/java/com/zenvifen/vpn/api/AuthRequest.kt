/*
 * Auth request body; Gson leaves clientIp out while it is null.
 */
package com.zenvifen.vpn.api

data class AuthRequest(
	val token: String,
	val deviceModel: String,
	val deviceName: String,
	val deviceUuid: String,
	val clientIp: String? = null,
)

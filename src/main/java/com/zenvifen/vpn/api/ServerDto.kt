package com.zenvifen.vpn.api

/**
 * Only id, name, countryCode, isPremium and pingMs lack defaults; the other fields may be absent.
 */
data class ServerDto(
    val id: Int,
    val name: String,
    val countryCode: String,
    val isPremium: Boolean,
    /** Latency in milliseconds. */
    val pingMs: Double,
    val host: String? = null,
    val relayIp: String? = null,
    val isHttpPing: Boolean = false,
    /** Order in the list; -1 if not set. */
    val sortOrder: Int = -1,
    val probeConfig: String? = null,
    val isGaming: Boolean = false,
    /** Number of nodes behind the row. */
    val nodeCount: Int = 0,
    val pingPending: Boolean = false,
    val city: String? = null,
)

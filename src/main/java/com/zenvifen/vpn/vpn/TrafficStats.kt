package com.zenvifen.vpn.vpn

/** Bytes carried in the current tunnel session: [rxBytes] downloaded, [txBytes] uploaded. */
data class TrafficStats(val rxBytes: Long, val txBytes: Long)

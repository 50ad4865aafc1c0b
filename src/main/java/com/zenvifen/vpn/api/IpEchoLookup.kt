package com.zenvifen.vpn.api

import kotlinx.coroutines.channels.ProducerScope

/** One echo endpoint: offer the IP if it answers with a valid address. */
suspend fun ProducerScope<String>.fetchEcho(service: ApiService, url: String) {
    // A failed or invalid lookup sends nothing, so consumers only ever receive valid IPs.
    val ip = service.lookupIp(url) ?: return
    send(ip)
}

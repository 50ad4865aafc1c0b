/*
 * After the given pause, restarts the tunnel with the latest start id, unless the service is
 * destroyed or should no longer run.
 */
package com.zenvifen.vpn.vpn

import com.zenvifen.vpn.xray.XrayProfile
import kotlinx.coroutines.delay

internal class RetryReload(
    private val pause: Long,
    private val service: XrayVpnService,
    private val profile: XrayProfile,
) {
    suspend fun run() {
        delay(pause)
        if (service.destroyed || !service.prefs.shouldRun) return
        // Prefers the service's current profile over the one captured at creation.
        val current = service.currentProfile ?: profile
        service.startTunnel(current, service.latestStartId, true)
    }
}

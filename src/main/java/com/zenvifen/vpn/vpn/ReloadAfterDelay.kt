/*
 * Waits 1.5 seconds, then reloads the service's core.
 */
package com.zenvifen.vpn.vpn

import kotlinx.coroutines.delay

internal class ReloadAfterDelay(
    private val service: XrayVpnService,
) {
    suspend fun run() {
        delay(1500L)
        service.reloadCore()
    }
}

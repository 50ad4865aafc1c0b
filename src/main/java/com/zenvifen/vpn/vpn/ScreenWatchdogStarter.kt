/*
 * Starts the service's watchdog on its core, passing 3000, only when a core exists and runs and
 * the service is not destroyed.
 */
package com.zenvifen.vpn.vpn

internal class ScreenWatchdogStarter(
    private val service: XrayVpnService,
) {
    fun start() {
        val core = service.controller ?: return
        if (
            !XrayVpnService._isRunning.value ||
            !core.isRunning ||
            service.destroyed
        ) {
            return
        }
        service.startWatchdog(core, 3000L)
    }
}

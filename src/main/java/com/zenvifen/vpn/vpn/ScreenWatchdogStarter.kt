package com.zenvifen.vpn.vpn

internal class ScreenWatchdogStarter(
    private val service: XrayVpnService,
) {
    fun start() {
        val mobile = service.controller ?: return
        if (
            !XrayVpnService._isRunning.value ||
            !mobile.isRunning ||
            service.destroyed
        ) {
            return
        }
        // Skipped unless the service and the core are both running and not destroyed.
        service.startWatchdog(mobile, 3000L)
    }
}

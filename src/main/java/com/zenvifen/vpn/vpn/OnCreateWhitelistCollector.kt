/*
 * Reloads the core when the service's whitelist mode differs from the mode last applied, as long
 * as the tunnel runs and exclusions exist. The mode comes from whitelistMode(), not from the
 * emitted value.
 */
package com.zenvifen.vpn.vpn

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateWhitelistCollector(
    private val service: XrayVpnService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val whitelist = service.whitelistMode()
        if (!XrayVpnService._isRunning.value || service.destroyed ||
            whitelist == service.whitelistApplied || !service.hasExclusions()
        ) {
            return
        }
        // Reload at most once per minute; wait out the rest of the gap
        val now = SystemClock.elapsedRealtime()
        // Example: if the last reload was 20 s ago, this waits 40 s; if it was 60 s or more ago,
        // there is no wait.
        if (now - service.lastWhitelistReloadAt < 60_000L) {
            delay(60_000L - (now - service.lastWhitelistReloadAt))
        }
        // Rechecked after the delay, because the service or its mode may have changed while
        // waiting.
        if (XrayVpnService._isRunning.value && !service.destroyed &&
            service.whitelistMode() != service.whitelistApplied
        ) {
            service.lastWhitelistReloadAt = SystemClock.elapsedRealtime()
            Log.i(
                "XrayVpnService",
                if (whitelist) "whitelist on: exceptions off, all traffic via VPN" else "whitelist off: exceptions back",
            )
            service.reloadCore()
        }
    }
}

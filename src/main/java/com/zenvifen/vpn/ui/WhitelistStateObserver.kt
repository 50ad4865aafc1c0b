/*
 * Collects NetMonitor's whitelist state into WhitelistStateCollector, which skips nulls and
 * redraws only when no whitelist job is active.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.telemetry.NetMonitor

internal class WhitelistStateObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        NetMonitor.state.collect(WhitelistStateCollector(fragment))
    }
}

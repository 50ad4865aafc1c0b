/*
 * Collects sets of endpoint strings and reloads the core when the current profile advertises any
 * of them, logging that fragmentation is needed.
 */
package com.zenvifen.vpn.vpn

import android.util.Log
import com.zenvifen.vpn.xray.XrayConfigBuilder
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateEndpointCollector(
    private val service: XrayVpnService,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val profile = service.currentProfile ?: return
        // Nothing happens while the tunnel is stopped or the service is destroyed.
        if (!XrayVpnService._isRunning.value || service.destroyed) return
        val advertised = XrayConfigBuilder.endpoints(profile.config)
        // An empty set can never match, so it never causes a reload.
        if (advertised.any { it in value }) {
            Log.i(
                "XrayVpnService",
                "fragmentation needed for $value: reloading core",
            )
            service.reloadCore()
        }
    }
}

/*
 * Collects the view model's VPN state flow into VpnStateCollector.
 */
package com.zenvifen.vpn.ui

internal class VpnStateObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.vpnState.collect(VpnStateCollector(fragment))
    }
}

/*
 * Stores each VPN state on the fragment before rendering, then passes it to refreshWhitelistState.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.viewmodel.VpnState
import kotlinx.coroutines.flow.FlowCollector

internal class VpnStateCollector(private val fragment: HomeFragment) : FlowCollector<VpnState> {
    override suspend fun emit(value: VpnState) {
        fragment.vpnState = value
        fragment.render()
        fragment.refreshWhitelistState(value)
    }
}

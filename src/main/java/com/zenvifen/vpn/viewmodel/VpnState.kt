/*
 * VPN connection states; Connected carries its start time.
 */
package com.zenvifen.vpn.viewmodel

sealed class VpnState {
    object Disconnected : VpnState()
    object Preparing : VpnState()
    object Connecting : VpnState()
    data class Connected(val startTime: Long) : VpnState()
    object Error : VpnState()
}

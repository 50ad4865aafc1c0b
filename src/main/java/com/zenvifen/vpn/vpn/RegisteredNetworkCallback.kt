/*
 * Tracks the device's non-VPN network for the service. It sets that network as the tunnel's
 * underlying network, clears per-network state when the network switches, and schedules a core
 * reload when the network or its address changes. When a network appears after none was held, it
 * may instead start a link check and watchdog on the running core. Capability and link-property
 * updates count only for the current network.
 */
package com.zenvifen.vpn.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.zenvifen.vpn.diagnostics.TunnelJournal
import kotlinx.coroutines.launch

internal class RegisteredNetworkCallback(
    private val cm: ConnectivityManager,
    private val service: XrayVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Ignore VPN networks, including our own tunnel
        val caps = cm.getNetworkCapabilities(network)
        // Null capabilities do not count as VPN, so that network is still taken.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return

        val previous = service.lastNetwork
        // Read before currentNetwork is overwritten, so a network that follows onLost counts as a
        // fresh arrival.
        val hadNetwork = service.currentNetwork != null
        service.currentNetwork = network
        service.lastNetwork = network
        // The link key and captive flag belong to one network, so they reset on a switch; the same
        // network arriving again keeps them.
        if (previous != network) {
            service.currentLinkKey = null
            service.captivePortal = false
        }
        // A failure here is swallowed so the rest of the handling still runs.
        try {
            service.setUnderlyingNetworks(arrayOf(network))
        } catch (_: Exception) {
        }

        // This branch runs only for a real switch, so the same network returning after loss skips
        // the reload.
        if (previous != null && previous != network) {
            service.cancelLinkCheck()
            XrayVpnService._linkCheck.value = LinkCheck.CHECKING
            TunnelJournal.record(
                "network_changed",
                service.checkGeneration,
                service.currentProfile?.countryCode.orEmpty(),
            )
            service.scheduleReload()
        } else if (!hadNetwork && XrayVpnService._linkCheck.value != LinkCheck.OK) {
            // Reached when no network was held and the link check is not OK, for example the same
            // network returning after onLost.
            service.serviceScope.launch {
                val core = service.controller ?: return@launch
                // Rechecked inside the coroutine: no core, a stopped core, or a destroyed service
                // ends it.
                if (!XrayVpnService._isRunning.value || !core.isRunning || service.destroyed) return@launch
                service.startLinkCheck(core)
                service.startWatchdog(core)
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        if (network != service.currentNetwork) return
        service.captivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }

    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
        if (network != service.currentNetwork) return
        val key = service.linkKey(lp)
        val previous = service.currentLinkKey
        service.currentLinkKey = key
        // The first link properties after a switch only record the key, since previous was reset
        // to null.
        if (previous != null && service.addressChanged(previous, key)) {
            service.cancelLinkCheck()
            XrayVpnService._linkCheck.value = LinkCheck.CHECKING
            TunnelJournal.record(
                "address_changed",
                service.checkGeneration,
                service.currentProfile?.countryCode.orEmpty(),
            )
            Log.i("XrayVpnService", "Network address changed")
            service.scheduleReload()
        }
    }

    override fun onLost(network: Network) {
        // Only currentNetwork is cleared; lastNetwork stays so the next onAvailable can tell a
        // return from a switch.
        if (network == service.currentNetwork) service.currentNetwork = null
    }
}

/*
 * Collects the link check flow from XrayVpnService, not the view model, into LinkCheckCollector.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.vpn.XrayVpnService

internal class LinkCheckObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        XrayVpnService.linkCheck.collect(LinkCheckCollector(fragment))
    }
}

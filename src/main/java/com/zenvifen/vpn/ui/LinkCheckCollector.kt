/*
 * Triggers a full fragment render on every link check emission, including null, without reading
 * the value.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.vpn.LinkCheck
import kotlinx.coroutines.flow.FlowCollector

internal class LinkCheckCollector(private val fragment: HomeFragment) : FlowCollector<LinkCheck?> {
    override suspend fun emit(value: LinkCheck?) {
        fragment.render()
    }
}

/*
 * Redraws the fragment's server card on every emission, ignoring the value itself, so a null also
 * triggers a redraw.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.api.ServerDto
import kotlinx.coroutines.flow.FlowCollector

internal class AutoSelectedServerCollector(private val fragment: HomeFragment) : FlowCollector<ServerDto?> {
    override suspend fun emit(value: ServerDto?) {
        fragment.renderServerCard()
    }
}

/*
 * Collects the view model's auto-selected server flow into AutoSelectedServerCollector until the
 * flow ends or is cancelled.
 */
package com.zenvifen.vpn.ui

internal class AutoSelectedServerObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.autoSelectedServer.collect(AutoSelectedServerCollector(fragment))
    }
}

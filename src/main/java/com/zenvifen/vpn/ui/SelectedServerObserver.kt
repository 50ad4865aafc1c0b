/*
 * Collects the view model's selected server flow into SelectedServerCollector.
 */
package com.zenvifen.vpn.ui

internal class SelectedServerObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.selectedServer.collect(SelectedServerCollector(fragment))
    }
}

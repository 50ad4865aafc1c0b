/*
 * Collects the view model's account flow, handing every value to AccountCollector.
 */
package com.zenvifen.vpn.ui

internal class AccountObserver(private val fragment: HomeFragment) {
    suspend fun observe() {
        fragment.viewModel.account.collect(AccountCollector(fragment))
    }
}

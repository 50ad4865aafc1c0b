/*
 * Hands back the host activity's default view-model factory each time it is invoked.
 */
package com.zenvifen.vpn.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws IllegalStateException while the fragment is not attached.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}

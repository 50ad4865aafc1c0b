/*
 * Shows each non-null toast text once, then tells the view model that the text has been consumed.
 */
package com.zenvifen.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

/** Одноразовые короткие уведомления. */
internal class ToastCollector(
    private val fragment: SupportFragment,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            fragment.toast(value)
            fragment.vm.consumeToast()
        }
    }
}

/*
 * Delegates to the given owner producer, calling it again on each invoke.
 */
package com.zenvifen.vpn.ui

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelOwnerProducer(
    val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}

/*
 * Holds one app-wide boolean in a StateFlow: writers call set, and collectors of hasPendingUpdate
 * get false at first, then the latest value.
 */
package com.zenvifen.vpn.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide flag telling whether an update is pending.
 */
object UpdateBadgeState {
    private val _hasPendingUpdate = MutableStateFlow(false)
    val hasPendingUpdate: StateFlow<Boolean> = _hasPendingUpdate.asStateFlow()

    fun set(pending: Boolean) {
        _hasPendingUpdate.value = pending
    }
}

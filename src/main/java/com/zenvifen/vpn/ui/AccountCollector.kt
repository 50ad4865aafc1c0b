/*
 * Stores each account value on the fragment first, then draws the subscription from it and runs a
 * full render.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.api.UserDto
import kotlinx.coroutines.flow.FlowCollector

internal class AccountCollector(private val fragment: HomeFragment) : FlowCollector<UserDto?> {
    override suspend fun emit(value: UserDto?) {
        fragment.account = value
        fragment.renderSubscription(value)
        fragment.render()
    }
}

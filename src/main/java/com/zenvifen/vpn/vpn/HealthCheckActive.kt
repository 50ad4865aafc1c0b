/*
 * Gives a predicate that tells whether a health check may continue: its coroutine context must be
 * active, the service's check generation unchanged, and the service still holding this exact core.
 */
package com.zenvifen.vpn.vpn

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.isActive
import libv2ray.CoreController

internal class HealthCheckActive(
    private val checkingContext: CoroutineContext,
    private val generation: Int,
    private val service: XrayVpnService,
    private val core: CoreController,
) : Function0<Boolean> {
    /**
     * Uses identity (===), so any replaced controller ends the check, even one that compares
     * equal.
     */
    override fun invoke(): Boolean =
        checkingContext.isActive &&
            generation == service.checkGeneration &&
            service.controller === core
}

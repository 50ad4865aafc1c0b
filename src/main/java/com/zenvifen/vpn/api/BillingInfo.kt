package com.zenvifen.vpn.api

/**
 * Every field has a default, so a partial object gives zero balance, no plans and recurring off.
 */
data class BillingInfo(
	// A missing flag means "not off" → enabled by default.
	val paymentsEnabled: Boolean = true,
	val paymentsNotice: String? = null,
	val recurringEnabled: Boolean = false,
	val salePercent: Int? = null,
	val balance: Double = 0.0,
	val plans: List<BillingPlan> = emptyList(),
	val subscription: BillingSubscription? = null
)

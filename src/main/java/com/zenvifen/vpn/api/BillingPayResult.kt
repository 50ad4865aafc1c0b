package com.zenvifen.vpn.api

/** Результат создания платежа. */
data class BillingPayResult(
    val applied: Boolean = false,
    val paymentId: String? = null,
    val confirmationUrl: String? = null,
    val amount: Double = 0.0,
    val bonusApplied: Double = 0.0,
    val expiryDate: String? = null,
)

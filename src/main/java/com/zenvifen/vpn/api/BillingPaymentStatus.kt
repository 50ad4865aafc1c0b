package com.zenvifen.vpn.api

/** Статус платежа. */
data class BillingPaymentStatus(
    val paymentId: String = "",
    val status: String = "pending",
    val amount: Double = 0.0,
    val expiryDate: String? = null,
    val isPremium: Boolean = false,
    val devices: Int = 0,
)

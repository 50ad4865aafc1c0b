package com.zenvifen.vpn.api

/** Данные блока «Подписка» (биллинг). */
data class BillingSubscription(
    val hasActivePaid: Boolean = false,
    val isTrial: Boolean = false,
    val planMonths: Int = 0,
    val isPremium: Boolean = false,
    val devices: Int = 0,
    val expiryDate: String? = null,
    val autoRenewal: Boolean = false,
    val hasSavedCard: Boolean = false,
    val paymentMethodText: String? = null,
)

package com.zenvifen.vpn.api

/** Тариф платёжного раздела. */
data class BillingPlan(
    val id: String,
    val isPremium: Boolean,
    val name: String,
    val minDevices: Int,
    val maxDevices: Int,
    val deviceStep: Double,
    val terms: List<BillingTerm> = emptyList(),
)

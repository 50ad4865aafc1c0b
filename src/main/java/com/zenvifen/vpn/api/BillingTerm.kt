package com.zenvifen.vpn.api

/** Тариф биллинга. */
data class BillingTerm(val months: Int, val price: Double, val monthlyPrice: Double)

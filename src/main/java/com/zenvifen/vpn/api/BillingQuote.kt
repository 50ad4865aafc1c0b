package com.zenvifen.vpn.api

/** Расчёт заказа с разбивкой суммы. */
data class BillingQuote(
    val kind: String = "",
    val isPremium: Boolean = false,
    val devices: Int = 0,
    val months: Int = 0,
    val price: Double = 0.0,           // базовая цена
    val discount: Double = 0.0,        // сумма скидки за период
    val discountPercent: Int = 0,      // % скидки
    val bonus: Double = 0.0,           // бонус
    val toPay: Double = 0.0,           // к оплате
    val newExpiry: String? = null,     // новая дата окончания
)

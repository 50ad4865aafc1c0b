package com.zenvifen.vpn.api

/** Входные данные расчёта/оплаты заказа. */
data class BillingOrder(
    val kind: String?,          // вид заказа
    val isPremium: Boolean,     // категория тарифа
    val devices: Int,           // сколько устройств
    val months: Int,            // число платных месяцев
    val saveCard: Boolean = false, // сохранить карту
)

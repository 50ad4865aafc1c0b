package com.zenvifen.vpn.ui.payment

import android.content.Context
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.BillingPlan
import com.zenvifen.vpn.api.BillingTerm
import java.util.Locale
import kotlin.math.roundToLong

/** Presentation helpers for billing amounts. */
object BillingFormat {

    /** Localised name of the plan the user is buying. */
    fun planName(context: Context, isPremium: Boolean): String = context.getString(
        if (isPremium) R.string.pay_plan_name_whitelist else R.string.pay_plan_name_standard,
    )

    /**
     * The price of a period including the surcharge for devices beyond the plan's minimum.
     *
     * The term price is scaled by the ratio of the surcharged 1-month price (base price plus
     * [BillingPlan.deviceStep] per extra device) to the plain 1-month price. Without a 1-month
     * term the term price is returned as is.
     */
    fun estimate(plan: BillingPlan, devices: Int, termPrice: Double): Long {
        // If several 1-month terms exist, the first one is used.
        val oneMonth = plan.terms.firstOrNull { it.months == 1 }
            ?: return termPrice.roundToLong()
        val price = oneMonth.price
        // Fewer devices than the minimum count as zero extra, so they never lower the price.
        val extra = (devices - plan.minDevices).coerceAtLeast(0)
        // The surcharge is applied as a ratio, so longer terms keep their discount. For example,
        // term price 1000, deviceStep 50, 2 extra devices and a 1-month price of 200 give 1000 ×
        // (100 + 200) / 200 = 1500.
        return (termPrice * (plan.deviceStep * extra + price) / price).roundToLong()
    }

    /**
     * The full-period [price][BillingTerm.price] for [months], surcharge included — `null` if
     * the plan doesn't price that term.
     */
    fun periodPrice(plan: BillingPlan, devices: Int, months: Int): Long? =
        plan.terms.firstOrNull { it.months == months }?.let { estimate(plan, devices, it.price) }

    /**
     * Money formatted for [locale]: whole amounts without decimals and with commas turned into
     * spaces (`1 500`), fractional amounts with two decimals.
     */
    fun money(value: Double, locale: Locale): String =
        if (value % 1.0 == 0.0) String.format(locale, "%,.0f", value).replace(',', ' ')
        else String.format(locale, "%.2f", value)
}

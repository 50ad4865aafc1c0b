package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.xray.SiteRule

/** Добавляет включённое правило в начало списка, если правила с таким значением ещё нет. */
internal class SiteRuleAdder(private val value: String) : (List<SiteRule>) -> List<SiteRule> {
    /**
     * Duplicates are matched on v alone, so an existing disabled rule stays disabled.
     */
    override fun invoke(list: List<SiteRule>): List<SiteRule> =
        if (list.any { it.v == value }) list else listOf(SiteRule(value, true)) + list
}

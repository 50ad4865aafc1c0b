/*
 * Removes every site rule with the given value and returns a new list.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.xray.SiteRule

internal class SiteRuleRemover(private val value: String) : (List<SiteRule>) -> List<SiteRule> {
    override fun invoke(list: List<SiteRule>): List<SiteRule> = list.filter { it.v != value }
}

/*
 * Flips on for each rule matching the value, keeping order and other rules untouched.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.xray.SiteRule

internal class SiteRuleToggle(private val value: String) : (List<SiteRule>) -> List<SiteRule> {
    override fun invoke(list: List<SiteRule>): List<SiteRule> =
        list.map { if (it.v == value) it.copy(on = !it.on) else it }
}

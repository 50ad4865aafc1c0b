/*
 * Defines two fixed help guides from resource ids and indexes them in a private map by their key
 * string. Callers reach a guide through byKey, which reads that map once the object has
 * initialized. A guide is only found if it is also in the list that builds the map, and if two
 * guides shared a key, associateBy would keep the later one.
 */
package com.zenvifen.vpn.ui.help

import com.zenvifen.vpn.R

/** The registry of built-in guides, keyed by [HelpContent.key]. */
internal object HelpContents {

    /**
     * A null key returns null without touching the map. Lookup is exact and case-sensitive, so
     * "dns" yields DNS while "DNS" or an unlisted key yields null.
     */
    fun byKey(key: String?): HelpContent? = key?.let { all[it] }

    /**
     * Omits modes, so this guide keeps the empty default list.
     */
    val DNS = HelpContent(
        key = "dns",
        icon = R.drawable.ic_sym_dns,
        title = R.string.help_dns_title,
        lede = R.string.help_dns_lede,
        stepsTitle = R.string.help_dns_steps,
        steps = listOf(
            HelpContent.Step(R.drawable.ic_sym_language, R.string.help_dns_s1_t, R.string.help_dns_s1_d),
            HelpContent.Step(R.drawable.ic_sym_dns, R.string.help_dns_s2_t, R.string.help_dns_s2_d),
            HelpContent.Step(R.drawable.ic_sym_public, R.string.help_dns_s3_t, R.string.help_dns_s3_d),
        ),
        faq = listOf(
            HelpContent.Faq(R.string.help_dns_q1, R.string.help_dns_a1),
            HelpContent.Faq(R.string.help_dns_q2, R.string.help_dns_a2),
            HelpContent.Faq(R.string.help_dns_q3, R.string.help_dns_a3),
            HelpContent.Faq(R.string.help_dns_q4, R.string.help_dns_a4),
        ),
    )

    /**
     * The only guide with mode lines; each pairs an icon and a color resource with a title and
     * text.
     */
    val EXCEPTIONS = HelpContent(
        key = "exceptions",
        icon = R.drawable.ic_sym_alt_route,
        title = R.string.help_exc_title,
        lede = R.string.help_exc_lede,
        stepsTitle = R.string.help_exc_steps,
        steps = listOf(
            HelpContent.Step(R.drawable.ic_sym_apps, R.string.help_exc_s1_t, R.string.help_exc_s1_d),
            HelpContent.Step(R.drawable.ic_sym_language, R.string.help_exc_s2_t, R.string.help_exc_s2_d),
        ),
        modes = listOf(
            HelpContent.Mode(R.drawable.ic_sym_block, R.color.help_accent, R.string.help_exc_m1_t, R.string.help_exc_m1_d),
            HelpContent.Mode(R.drawable.ic_sym_shield, R.color.help_mode_vpn, R.string.help_exc_m2_t, R.string.help_exc_m2_d),
        ),
        faq = listOf(
            HelpContent.Faq(R.string.help_exc_q1, R.string.help_exc_a1),
            HelpContent.Faq(R.string.help_exc_q2, R.string.help_exc_a2),
            HelpContent.Faq(R.string.help_exc_q3, R.string.help_exc_a3),
            HelpContent.Faq(R.string.help_exc_q4, R.string.help_exc_a4),
        ),
    )

    // Declared after the guides so they are initialized before being indexed.
    private val all: Map<String, HelpContent> = listOf(DNS, EXCEPTIONS).associateBy { it.key }
}

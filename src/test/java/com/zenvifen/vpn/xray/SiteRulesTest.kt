/*
 * Checks which normalized entries SiteRules accepts and what Xray domain string masks and Unicode
 * names become. Domains, zones and star masks pass. Addresses, bare hosts, spaces, empty labels,
 * ports and a star inside a non-ASCII label fail.
 */
package com.zenvifen.vpn.xray

import org.junit.Assert.assertEquals
import org.junit.Test

class SiteRulesTest {

    @Test
    fun `domains, zones and masks are valid, addresses and junk are not`() {
        val valid = listOf("example.com", "пример.рф", ".corp.local", "*.example.org", "cdn*.example.net", "google.*")
        val invalid = listOf("1.2.3.4", "localhost", "exa mple.com", "a..b.com", ".corp.local:8080", "п*ример.рф")
        assertEquals(valid, valid.filter { SiteRules.isValid(SiteRules.normalize(it)) })
        assertEquals(emptyList<String>(), invalid.filter { SiteRules.isValid(SiteRules.normalize(it)) })
    }

    @Test
    fun `masks become regexps that match whole labels`() {
        assertEquals("regexp:^.+\\.example\\.org$", SiteRules.toXrayDomain("*.example.org"))
        // A star inside a label becomes [^.]* and never crosses a dot, while a whole-label star
        // becomes .+ and may span several labels.
        assertEquals("regexp:^cdn[^.]*\\.example\\.net$", SiteRules.toXrayDomain("cdn*.example.net"))
        assertEquals("regexp:^google\\..+$", SiteRules.toXrayDomain("google.*"))
        assertEquals("domain:xn--e1afmkfd.xn--p1ai", SiteRules.toXrayDomain("пример.рф"))
    }
}

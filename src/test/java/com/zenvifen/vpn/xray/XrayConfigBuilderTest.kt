/*
 * Builds tunnel configs through XrayConfigBuilder.buildForTunnel and checks the inbound, the order
 * of routing rules and which outbound comes first. Runs under Robolectric, which provides Android
 * framework classes to JVM tests.
 */
package com.zenvifen.vpn.xray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {

    /**
     * The link must parse into exactly one profile, or single() throws while the test class is set
     * up.
     */
    private val profile = SubscriptionParser.parse(
        "vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@node.example.net:443?type=ws&security=tls&path=%2Fws#Node",
    ).profiles.single()

    @Test
    fun `include mode with all apps sends only the listed sites and DNS through the proxy`() {
        val config = JsonParser.parseString(
            XrayConfigBuilder.buildForTunnel(
                profile.config, 1500, "INCLUDE",
                listOf(SiteRule("example.org"), SiteRule("off.example", on = false)),
                appsIncluded = false,
            ),
        ).asJsonObject
        val rules = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }

        fun JsonObject.str(key: String) = get(key)?.asString
        assertEquals("tun", config.getAsJsonArray("inbounds")[0].asJsonObject.str("protocol"))
        assertEquals(XrayConfigBuilder.LAN_DIRECT_TAG, rules.first().str("outboundTag"))
        // The site rule is found by full:cloudflare-ech.com, which follows the enabled user
        // domains. The disabled off.example must not appear.
        val site = rules.single { it.getAsJsonArray("domain")?.any { d -> d.asString == "full:cloudflare-ech.com" } == true }
        assertEquals(listOf("domain:example.org", "full:cloudflare-ech.com"), site.getAsJsonArray("domain").map { it.asString })
        assertEquals("proxy", site.str("outboundTag"))
        // The tail is fixed: DNS on port 53 goes through proxy second to last, and the last rule
        // sends all remaining tcp and udp to LAN_DIRECT_TAG.
        assertEquals("53" to "proxy", rules[rules.size - 2].let { it.str("port") to it.str("outboundTag") })
        assertEquals("tcp,udp" to XrayConfigBuilder.LAN_DIRECT_TAG, rules.last().let { it.str("network") to it.str("outboundTag") })
    }

    @Test
    fun `the outbound tagged proxy goes first, ahead of an earlier proxy-like outbound`() {
        // backup is listed first, so taking the first vless outbound would put the wrong one in
        // front.
        val profile = """{"outbounds":[{"protocol":"vless","tag":"backup"},{"protocol":"vless","tag":"proxy"},{"protocol":"freedom","tag":"direct"}]}"""
        val config = JsonParser.parseString(XrayConfigBuilder.buildForTunnel(profile, 1500)).asJsonObject
        assertEquals("proxy", config.getAsJsonArray("outbounds")[0].asJsonObject.get("tag").asString)
    }
}

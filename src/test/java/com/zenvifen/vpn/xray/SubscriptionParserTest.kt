/*
 * Checks that SubscriptionParser turns a Base64 subscription with one vless, vmess, trojan and ss
 * link into profiles in link order. Each remark's flag emoji is split off into a country code, and
 * each link's settings land in the first outbound of the profile's Xray config. proxyOf parses
 * that config and takes outbounds[0]. obj then walks nested keys, taking the first element
 * wherever a key holds an array, as vnext, users and servers do.
 */
package com.zenvifen.vpn.xray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionParserTest {

    private fun proxyOf(profile: XrayProfile): JsonObject =
        JsonParser.parseString(profile.config).asJsonObject.getAsJsonArray("outbounds")[0].asJsonObject

    private fun JsonObject.obj(vararg path: String): JsonObject =
        path.fold(this) { o, key -> o.get(key).let { if (it.isJsonArray) it.asJsonArray[0] else it }.asJsonObject }

    @Test
    fun `base64 subscription of share links gives one working outbound per link`() {
        // The vmess link carries this JSON in Base64, and its remark starts with a flag expected
        // back as NL.
        val vmessJson = """{"v":"2","ps":"🇳🇱 Amsterdam","add":"vm.example.net","port":"8443",""" +
            """"id":"6b3a2f7e-0c1d-4e5f-8a9b-1c2d3e4f5a6b","aid":"0","scy":"auto","net":"ws",""" +
            """"host":"cdn.example.net","path":"/ws","tls":"tls","sni":"sni.example.net","fp":"chrome"}"""
        // The vless remark is percent-encoded and expected to give Germany and DE. The trojan
        // password carries @ as %40. The ss user part is Base64 and is expected to yield the
        // method and password checked at the end.
        val lines = listOf(
            "vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@node.example.net:443/?type=tcp&security=reality" +
                "&sni=www.example.com&fp=firefox&pbk=PUBKEY&sid=ab12&spx=%2F&flow=xtls-rprx-vision" +
                "#%F0%9F%87%A9%F0%9F%87%AA%20Germany",
            "vmess://" + Base64.getEncoder().encodeToString(vmessJson.toByteArray()),
            "trojan://pa%40ss@tr.example.net:443?security=tls&sni=tr.example.net&type=grpc&serviceName=svc#Trojan",
            "ss://YWVzLTI1Ni1nY206c2VjcmV0@ss.example.net:8388#SS",
        )
        // The whole body is Base64 again, so the parser has to decode it before splitting it into
        // links.
        val body = Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray())

        val profiles = SubscriptionParser.parse(body).profiles
        assertEquals(listOf("Germany", "Amsterdam", "Trojan", "SS"), profiles.map { it.name })
        // Remarks without a flag give an empty code.
        assertEquals(listOf("DE", "NL", "", ""), profiles.map { it.countryCode })

        val vless = proxyOf(profiles[0])
        assertEquals(443, vless.obj("settings", "vnext").get("port").asInt)
        assertEquals("xtls-rprx-vision", vless.obj("settings", "vnext", "users").get("flow").asString)
        val reality = vless.obj("streamSettings", "realitySettings")
        assertEquals("www.example.com", reality.get("serverName").asString)
        assertEquals("firefox", reality.get("fingerprint").asString)
        assertEquals("PUBKEY", reality.get("publicKey").asString)
        assertEquals("ab12", reality.get("shortId").asString)
        assertEquals("/", reality.get("spiderX").asString)

        val vmess = proxyOf(profiles[1])
        val user = vmess.obj("settings", "vnext", "users")
        assertEquals("6b3a2f7e-0c1d-4e5f-8a9b-1c2d3e4f5a6b", user.get("id").asString)
        assertEquals("auto", user.get("security").asString)
        assertEquals("/ws", vmess.obj("streamSettings", "wsSettings").get("path").asString)
        val tls = vmess.obj("streamSettings", "tlsSettings")
        assertEquals("sni.example.net", tls.get("serverName").asString)
        assertEquals("chrome", tls.get("fingerprint").asString)

        val trojan = proxyOf(profiles[2])
        assertEquals("pa@ss", trojan.obj("settings", "servers").get("password").asString)
        assertEquals("svc", trojan.obj("streamSettings", "grpcSettings").get("serviceName").asString)

        val ss = proxyOf(profiles[3]).obj("settings", "servers")
        assertEquals("aes-256-gcm", ss.get("method").asString)
        assertEquals("secret", ss.get("password").asString)
        assertEquals(8388, ss.get("port").asInt)
    }
}

/*
 * Tests XrayVpnService by calling onStartCommand directly with start and stop actions. It checks
 * the interface recorded by ShadowVpnBuilder, the config file read through Diagnostics, and the
 * service's process-wide flows. Before each test, setUp stores a profile, an excluded app, two
 * site rules and a custom DNS list, and installs the excluded package. waitFor idles the main
 * looper until the condition holds or 5 s pass, then asserts it.
 */
package com.zenvifen.vpn.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SubscriptionParser
import com.zenvifen.vpn.xray.VpnPrefs
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class XrayVpnServiceTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Built in a field initializer. JUnit makes a new test-class instance for each test, so each
     * test gets its own service.
     */
    private val service = Robolectric.buildService(XrayVpnService::class.java).create().get()

    @Before
    fun setUp() {
        XrayVpnService.clearError()
        // A null prepare result means VPN consent is already given; the last test overrides this.
        ShadowVpnService.setPrepareResult(null)
        val prefs = VpnPrefs(ctx)
        prefs.setLastProfile(
            SubscriptionParser.parse(
                "vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@node.example.net:443?type=tcp&security=tls#Node",
            ).profiles.single(),
        )
        prefs.setSplitAppsMode("EXCLUDE")
        prefs.setSplitAppsExclude(setOf("org.example.browser"))
        // Two rule forms: a wildcard, and a leading-dot domain. The first test expects them as a
        // regexp and a "domain:" entry in one routing rule.
        prefs.setSiteRules("EXCLUDE", listOf(SiteRule("*.example.org"), SiteRule(".corp.local")))
        // The DNS provider and custom list are written straight into shared prefs under these
        // keys. The list mixes an IPv4 address, an IPv6 address and an entry that is no address,
        // and only the two addresses are expected in the tunnel.
        ctx.getSharedPreferences("zenvifen_prefs", Context.MODE_PRIVATE).edit()
            .putString("dns_provider", "CUSTOM").putString("custom_dns", "9.9.9.9, 2001:db8::53, nonsense").commit()
        // Installs the excluded package, which the tunnel is then expected to list as disallowed.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
        })
    }

    private fun command(action: String, startId: Int) =
        service.onStartCommand(Intent(ctx, XrayVpnService::class.java).setAction(action), 0, startId)

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun `start establishes the tunnel with DNS and split rules, stop takes it down`() {
        command(XrayVpnService.ACTION_START, 1)
        waitFor { XrayVpnService.isRunning.value }
        assertTrue(XrayVpnService.session.value > 0)

        val tunnel = ShadowVpnBuilder.last!!
        // The interface address and the default route are expected as the first entries.
        assertEquals(listOf("10.10.14.1/30", "0.0.0.0/0"), listOf(tunnel.addresses[0], tunnel.routes[0]))
        // Compared as InetAddress values, so the textual form of the IPv6 address does not matter.
        assertEquals(listOf("9.9.9.9", "2001:db8::53").map(InetAddress::getByName), tunnel.dnsServers.map(InetAddress::getByName))
        // The app's own package is disallowed beside the excluded one.
        assertEquals(setOf("org.example.browser", ctx.packageName), tunnel.disallowedApps.toSet())

        val config = JsonParser.parseString(Diagnostics.lastConfig(ctx).readText()).asJsonObject
        val proxy = config.getAsJsonArray("outbounds")[0].asJsonObject
        assertEquals("node.example.net", proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject.get("address").asString)
        // Finds the single routing rule holding "domain:corp.local". Its first domain is the
        // regexp built from "*.example.org", which needs at least one character before
        // ".example.org", so the bare domain does not match. The rule routes to the fx-lan-direct
        // outbound.
        val siteRule = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
            .single { it.getAsJsonArray("domain")?.any { d -> d.asString == "domain:corp.local" } == true }
        assertEquals("regexp:^.+\\.example\\.org$", siteRule.getAsJsonArray("domain")[0].asString)
        assertEquals("fx-lan-direct", siteRule.get("outboundTag").asString)

        command(XrayVpnService.ACTION_STOP, 2)
        waitFor { !XrayVpnService.isRunning.value }
        assertEquals(0L, XrayVpnService.session.value)
        // Stopping resets session to 0 and also clears shouldRun in the saved prefs.
        assertFalse(VpnPrefs(ctx).shouldRun)
    }

    @Test
    fun `a sign-in page on the network lifts the link check until the network is validated`() {
        command(XrayVpnService.ACTION_START, 1)
        waitFor { XrayVpnService.isRunning.value && XrayVpnService.linkCheck.value != LinkCheck.NONE }
        // single() requires that the running service registered exactly one network callback.
        val callback = shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // A network made by the test, handed to the callback as available before its capabilities
        // change.
        val network = ShadowNetwork.newInstance(7)
        fun caps(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
            capabilities.forEach { shadowOf(caps).addCapability(it) }
        }
        callback.onAvailable(network)

        callback.onCapabilitiesChanged(
            network,
            caps(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )
        assertEquals(LinkCheck.NONE, XrayVpnService.linkCheck.value)

        callback.onCapabilitiesChanged(
            network,
            caps(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
        waitFor { XrayVpnService.linkCheck.value != LinkCheck.NONE }

        command(XrayVpnService.ACTION_STOP, 2)
        waitFor { !XrayVpnService.isRunning.value }
    }

    @Test
    fun `start without VPN consent reports the interface error`() {
        // A non-null prepare intent means consent is missing. Start must then report
        // error_vpn_interface and leave the service not running.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        command(XrayVpnService.ACTION_START, 1)
        waitFor { XrayVpnService.lastError.value != null }
        assertEquals(ctx.getString(R.string.error_vpn_interface), XrayVpnService.lastError.value)
        assertFalse(XrayVpnService.isRunning.value)
    }
}

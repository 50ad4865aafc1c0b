package com.zenvifen.vpn.vpn

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.ui.AppHarness
import com.zenvifen.vpn.viewmodel.VpnState
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** From sign-in to a running tunnel and back, through MainActivity, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectFlowTest : AppHarness() {

    private val app = RuntimeEnvironment.getApplication()
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        controller.pause().stop().destroy() // its view model stops collecting the service's flows
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        System.clearProperty("zenvifen.api.base")
        System.clearProperty("zenvifen.api.key")
    }

    @Test
    fun `power ring connects Auto to the fastest location with DNS and site rules, and disconnects`() {
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust())
        // Amsterdam (node 11) and Helsinki (21) answer the ping slowly, Frankfurt (12, port 20012) at once.
        backend.pingDelayMs[11] = 1500L
        backend.pingDelayMs[21] = 1500L
        ShadowVpnService.setPrepareResult(null)
        signIn()
        val vm = viewModel()
        vm.apiService.dnsProvider = "QUAD9"

        // Exceptions screen: a junk rule is refused, a domain is added.
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        nav.navigate(R.id.navigation_app_selection)
        waitFor("the Exceptions screen") { activity.findViewById<View>(R.id.siteInput) != null }
        val input = activity.findViewById<EditText>(R.id.siteInput)
        input.setText("1.2.3.4")
        activity.findViewById<View>(R.id.siteAdd).performClick()
        assertEquals(app.getString(R.string.exc_site_hint_invalid), activity.findViewById<TextView>(R.id.siteHint).text.toString())
        input.setText("news.example.org")
        activity.findViewById<View>(R.id.siteAdd).performClick()
        assertEquals(listOf("news.example.org"), vm.currentSiteRules().map { it.v })
        nav.popBackStack()
        waitFor("the power ring") { activity.findViewById<View>(R.id.powerRing)?.isShown == true }

        activity.findViewById<View>(R.id.powerRing).performClick()
        val service = Robolectric.buildService(XrayVpnService::class.java, started(XrayVpnService.ACTION_START)).create()
        service.startCommand(0, 1)
        waitFor("Connected") { vm.vpnState.value is VpnState.Connected }
        assertEquals("DE", vm.autoSelectedServer.value?.countryCode)

        val tunnel = ShadowVpnBuilder.last!!
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), tunnel.dnsServers)
        assertTrue(app.packageName in tunnel.disallowedApps)
        val config = JsonParser.parseString(Diagnostics.lastConfig(app).readText()).asJsonObject
        val server = config.getAsJsonArray("outbounds")[0].asJsonObject.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(20012, server.get("port").asInt)
        val siteRule = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
            .single { it.getAsJsonArray("domain")?.any { d -> d.asString == "domain:news.example.org" } == true }
        assertEquals("fx-lan-direct", siteRule.get("outboundTag").asString)

        activity.findViewById<View>(R.id.powerRing).performClick()
        service.get().onStartCommand(started(XrayVpnService.ACTION_STOP), 0, 2)
        waitFor("the tunnel down") { !XrayVpnService.isRunning.value }
        assertTrue(vm.vpnState.value is VpnState.Disconnected)
        assertEquals(0L, XrayVpnService.session.value)
    }

    /** The next intent the app started the service with that has [action]. */
    private fun started(action: String): Intent {
        var found: Intent? = null
        waitFor(action) {
            while (found == null) found = (shadowOf(app).nextStartedService ?: break).takeIf { it.action == action }
            found != null
        }
        return found!!
    }
}

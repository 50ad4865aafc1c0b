package com.zenvifen.vpn.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.ui.AppHarness
import com.zenvifen.vpn.utils.TrafficFormat
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.xray.XrayCore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** From sign-in to a running tunnel and back, through MainActivity, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectFlowTest : AppHarness() {

    private val app = RuntimeEnvironment.getApplication()
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var service: ServiceController<XrayVpnService>? = null

    /** The core stand-in's requests trust the stand-in's certificate; the VPN permission is granted. */
    @Before
    fun trustTheStandIn() {
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust())
        ShadowVpnService.setPrepareResult(null)
    }

    /** The service a test started is destroyed, also after a failure, so the next test starts with no tunnel. */
    @After
    fun tearDown() {
        service?.let { it.destroy(); waitFor("the tunnel down") { !XrayVpnService.isRunning.value } }
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
    }

    @Test
    fun `power ring connects Auto to the fastest location with DNS and site rules, and disconnects`() {
        // Amsterdam (node 11) and Helsinki (21) answer the ping slowly, Frankfurt (12) at once.
        backend.pingDelayMs[11] = 1500L
        backend.pingDelayMs[21] = 1500L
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

        val service = connectWithThePowerRing()
        waitFor("Connected") { vm.vpnState.value is VpnState.Connected }
        assertEquals("DE", vm.autoSelectedServer.value?.countryCode)

        val tunnel = ShadowVpnBuilder.last!!
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), tunnel.dnsServers)
        assertTrue(app.packageName in tunnel.disallowedApps)
        val config = JsonParser.parseString(Diagnostics.lastConfig(app).readText()).asJsonObject
        val server = config.getAsJsonArray("outbounds")[0].asJsonObject.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(backend.nodePort(12), server.get("port").asInt)
        val siteRule = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
            .single { it.getAsJsonArray("domain")?.any { d -> d.asString == "domain:news.example.org" } == true }
        assertEquals("fx-lan-direct", siteRule.get("outboundTag").asString)

        // The link check passed through the node; the next check (the watchdog's, at screen-on) does too, and their
        // answers count as traffic while the timer runs.
        waitFor("the check's traffic") { XrayVpnService.trafficStats.value.rxBytes > 0 }
        val afterFirstCheck = XrayVpnService.trafficStats.value.rxBytes
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitFor("the next check's traffic") { XrayVpnService.trafficStats.value.rxBytes > afterFirstCheck }
        assertEquals(LinkCheck.OK, XrayVpnService.linkCheck.value)
        assertTrue(vm.vpnState.value is VpnState.Connected)
        waitFor("the timer") { activity.findViewById<TextView>(R.id.connectTimerText).text != TrafficFormat.duration(0) }

        activity.findViewById<View>(R.id.powerRing).performClick()
        service.get().onStartCommand(started(XrayVpnService.ACTION_STOP), 0, 2)
        waitFor("the tunnel down") { !XrayVpnService.isRunning.value }
        assertTrue(vm.vpnState.value is VpnState.Disconnected)
        assertEquals(0L, XrayVpnService.session.value)
    }

    @Test
    fun `taking the connected node down fails over to another location`() {
        // Frankfurt answers at once, Amsterdam and Helsinki 2 s later; Helsinki LTE is a whitelist node, which Auto
        // tries only after the standard ones.
        backend.pingDelayMs[11] = 2000L
        backend.pingDelayMs[21] = 2000L
        signIn()
        val vm = viewModel()
        val service = connectWithThePowerRing()
        assertEquals("DE", vm.autoSelectedServer.value?.countryCode)

        backend.takeNodeDown(12)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // past the watchdog's gap between reloads
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        service.get().onStartCommand(started(XrayVpnService.ACTION_START), 0, 2)
        waitFor("Connected elsewhere") { vm.vpnState.value is VpnState.Connected && XrayVpnService.linkCheck.value == LinkCheck.OK }
        assertEquals("NL", vm.autoSelectedServer.value?.countryCode)
    }

    /** Taps the power ring and runs the service it starts until its link check passes; then the system tells the
     * service's network callback of the device's network, which the watchdog probes on. */
    private fun connectWithThePowerRing(): ServiceController<XrayVpnService> {
        waitFor("the power ring") { activity.findViewById<View>(R.id.powerRing)?.isShown == true }
        waitFor("the app config") { XrayCore.pingUrl == backend.pingUrl() }
        activity.findViewById<View>(R.id.powerRing).performClick()
        val service = Robolectric.buildService(XrayVpnService::class.java, started(XrayVpnService.ACTION_START)).create()
        this.service = service
        service.startCommand(0, 1)
        waitFor("the link check") { XrayVpnService.linkCheck.value == LinkCheck.OK }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        return service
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

package com.zenvifen.vpn.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.viewmodel.VpnState
import java.time.Duration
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

/** From sign-in to a running tunnel and back, through MainActivity, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = Backend(0).start()
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val screen = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun tearDown() {
        screen.pause().stop().destroy() // its view model stops collecting the service's flows
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        backend.stop()
        System.clearProperty("zenvifen.api.base")
        System.clearProperty("zenvifen.api.key")
    }

    @Test
    fun `power ring connects Auto to the fastest location with DNS and site rules, and disconnects`() {
        System.setProperty("zenvifen.api.base", backend.baseUrl())
        System.setProperty("zenvifen.api.key", backend.publicKey())
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust())
        // Amsterdam (node 11) and Helsinki (21) answer the ping slowly, Frankfurt (12, port 20012) at once.
        backend.pingDelayMs[11] = 1500L
        backend.pingDelayMs[21] = 1500L
        ShadowVpnService.setPrepareResult(null)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val activity = screen.setup().get()
        settle(10_000) { listOf(R.id.keyInput, R.id.powerRing).any { activity.findViewById<View>(it)?.isShown == true } }
        // (Signed in already when an earlier test in this JVM leaks its session into this one.)
        activity.findViewById<EditText>(R.id.keyInput)?.takeIf { it.isShown }?.let {
            it.setText("ANNA-7F3Q-K2LD-9XW1")
            activity.findViewById<View>(R.id.loginButton).performClick()
        }
        settle(20_000) { activity.findViewById<View>(R.id.keyInput)?.isShown != true }
        activity.findViewById<View>(R.id.successHome)?.takeIf { it.isShown }?.performClick()
        settle(10_000) { activity.findViewById<View>(R.id.powerRing)?.isShown == true }
        activity.viewModel.apiService.dnsProvider = "QUAD9"

        // Exceptions screen: a junk rule is refused, a domain is added.
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        nav.navigate(R.id.navigation_app_selection)
        settle(2_000) { activity.findViewById<View>(R.id.siteInput) != null }
        val input = activity.findViewById<EditText>(R.id.siteInput)
        input.setText("1.2.3.4")
        activity.findViewById<View>(R.id.siteAdd).performClick()
        assertEquals(app.getString(R.string.exc_site_hint_invalid), activity.findViewById<TextView>(R.id.siteHint).text.toString())
        input.setText("news.example.org")
        activity.findViewById<View>(R.id.siteAdd).performClick()
        assertEquals(listOf("news.example.org"), activity.viewModel.currentSiteRules().map { it.v })
        nav.popBackStack()
        settle(10_000) { activity.findViewById<View>(R.id.powerRing)?.isShown == true }

        activity.findViewById<View>(R.id.powerRing).performClick()
        val service = Robolectric.buildService(XrayVpnService::class.java, started(XrayVpnService.ACTION_START)).create()
        service.startCommand(0, 1)
        settle(10_000) { activity.viewModel.vpnState.value is VpnState.Connected }
        assertTrue(activity.viewModel.vpnState.value is VpnState.Connected)
        assertEquals("DE", activity.viewModel.autoSelectedServer.value?.countryCode)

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
        settle(10_000) { !XrayVpnService.isRunning.value }
        assertTrue(activity.viewModel.vpnState.value is VpnState.Disconnected)
        assertEquals(0L, XrayVpnService.session.value)
    }

    /** The next intent the app started the service with that has [action]. */
    private fun started(action: String): Intent {
        var found: Intent? = null
        settle(20_000) {
            while (found == null) found = (shadowOf(app).nextStartedService ?: break).takeIf { it.action == action }
            found != null
        }
        return found!!
    }

    /** Runs the main looper, its clock kept with real time (network work runs on real threads), until [done] or [ms] pass. */
    private fun settle(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

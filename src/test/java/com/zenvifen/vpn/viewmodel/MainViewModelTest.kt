/*
 * Tests MainViewModel against a local Backend and an XrayVpnService driven by direct
 * onStartCommand calls. The cases are sign-in by link, token login filling the server list, and
 * the service's session, stop and error reaching vpnState. Each test gets its view model from a
 * private ViewModelStore, cleared in tearDown so the model's collectors stop. setUp clears the
 * service's process-wide error first, so an earlier test's error cannot reach the new view model.
 */
package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.SubscriptionParser
import com.zenvifen.vpn.xray.VpnPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MainViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A store owned by the test, so each test's view model is new and store.clear() ends it.
     */
    private val store = ViewModelStore()
    private lateinit var backend: Backend
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        backend = Backend(0).start().pointAppHere()
        XrayVpnService.clearError()
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
        backend.stop()
    }

    /**
     * Runs queued main-looper work and sleeps 10 ms between checks for up to 10 s. It then asserts
     * the condition once more, so a timeout fails right here.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun `phone sign-in with a subscription link logs in`() {
        // A successful signIn alone leaves isLoggedIn false; it becomes true only after enterApp.
        val result = runBlocking { vm.signIn("https://sub.vpn-service.example/anna7f3qk2ld") }
        assertTrue(result is LoginResult.Success)
        assertFalse(vm.isLoggedIn.value)
        vm.enterApp()
        assertTrue(vm.isLoggedIn.value)
    }

    @Test
    fun `token login fills the server list from the subscription`() {
        assertTrue(runBlocking { vm.login(KEY) }.isSuccess)
        assertTrue(vm.isLoggedIn.value)
        // Auto first, then the locations built from the three seeded nodes.
        waitFor { vm.servers.value.size > 1 }
        // The first entry has id -1 and the selected server has the same id, so Auto is both first
        // and chosen by default. The remaining locations' node counts add up to the three nodes.
        assertEquals(-1, vm.servers.value.first().id)
        assertEquals(3, vm.servers.value.drop(1).sumOf { it.nodeCount })
        assertEquals(-1, vm.selectedServer.value?.id)
    }

    @Test
    fun `the service session and its end reach vpnState`() {
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        // The service starts from the last saved profile, here the single profile parsed from a
        // vless link.
        VpnPrefs(app).setLastProfile(
            SubscriptionParser.parse("vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@node.example.net:443?type=tcp&security=tls#Node")
                .profiles.single(),
        )
        val service = Robolectric.buildService(XrayVpnService::class.java).create().get()
        fun command(action: String, id: Int) =
            service.onStartCommand(Intent(app, XrayVpnService::class.java).setAction(action), 0, id)

        command(XrayVpnService.ACTION_START, 1)
        waitFor { vm.vpnState.value is VpnState.Connected }
        // Connected carries the service's session value as its start time.
        assertEquals(XrayVpnService.session.value, (vm.vpnState.value as VpnState.Connected).startTime)

        command(XrayVpnService.ACTION_STOP, 2)
        waitFor { vm.vpnState.value == VpnState.Disconnected }
    }

    @Test
    fun `a service error turns vpnState into Error`() {
        // With no saved profile, a start cannot build a tunnel, and the service reports an error
        // instead.
        VpnPrefs(app).setLastProfile(null)
        val service = Robolectric.buildService(XrayVpnService::class.java).create().get()
        service.onStartCommand(Intent(app, XrayVpnService::class.java).setAction(XrayVpnService.ACTION_START), 0, 1)
        waitFor { vm.vpnState.value == VpnState.Error }
        // The error is taken once: the collector clears it in the service.
        assertEquals(null, XrayVpnService.lastError.value)
    }

    private companion object {
        const val KEY = "ANNA-7F3Q-K2LD-9XW1"
    }
}

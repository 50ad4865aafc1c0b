package com.zenvifen.vpn.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend

/** "Report a problem": Settings → the report screen → send; the code the backend gave is shown. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class DiagnosticsFragmentTest {

    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend(0).start()
        System.setProperty("zenvifen.api.base", backend.baseUrl())
        System.setProperty("zenvifen.api.key", backend.publicKey())
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    @After
    fun tearDown() = backend.stop()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun MainActivity.screen(): Fragment? =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    @Test
    fun reportIsSentWithTheNoteAndItsCodeShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the login screen") { activity.screen() is LoginFragment }
        val login = activity.screen()!!.requireView()
        login.requireViewById<TextView>(R.id.keyInput).text = "https://sub.vpn-service.example/anna7f3qk2ld"
        login.requireViewById<View>(R.id.loginButton).performClick()
        waitFor("the home screen") { activity.screen() is HomeFragment }

        activity.openSettingsTab()
        waitFor("settings") { activity.screen() is SettingsFragment }
        activity.screen()!!.requireView().requireViewById<View>(R.id.rowReport)
            .requireViewById<View>(R.id.rowRoot).performClick()
        waitFor("the report screen") { activity.screen() is DiagnosticsFragment }

        val view = activity.screen()!!.requireView()
        view.requireViewById<TextView>(R.id.noteInput).text = "no internet at work"
        view.requireViewById<View>(R.id.sendButton).performClick()
        waitFor("the sent card") { view.requireViewById<View>(R.id.sentCard).isShown }

        val (code, report) = backend.diagnosticReports().entries.single()
        assertEquals(code, view.requireViewById<TextView>(R.id.codeText).text.toString())
        assertEquals("no internet at work", JsonParser.parseString(report).asJsonObject.get("note").asString)
    }
}

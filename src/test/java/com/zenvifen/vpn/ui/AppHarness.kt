package com.zenvifen.vpn.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.zenvifen.vpn.R
import com.zenvifen.vpn.viewmodel.MainViewModel
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend

/** Runs MainActivity against the stand-in backend on a device with Internet (as StartApp does). */
abstract class AppHarness {

    lateinit var backend: Backend
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startBackend() {
        backend = Backend(0).start().pointAppHere()
        val app = RuntimeEnvironment.getApplication()
        freshProcess()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        launch()
    }

    /** Destroys the activity, so its view model no longer collects the service's process-wide flows. */
    @After
    fun stopBackend() { controller.close(); backend.stop(); freshProcess() }

    /** Process-wide state as in a newly started app, reset before the launch and after each test. Subclasses that
     * touch more of it override this and call super. */
    open fun freshProcess() {
        // The view models' factory is process-wide and would hand MainViewModel an earlier test's application (and prefs).
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts MainActivity; done before each test, and again by a test for "the app started again"
     * (the earlier activity is destroyed first). [activity] is then the new one. */
    fun launch() {
        if (::controller.isInitialized) controller.close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what on ${screen()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun screen(): Fragment? = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        as NavHostFragment).childFragmentManager.primaryNavigationFragment

    fun view(id: Int): View = screen()!!.requireView().requireViewById(id)

    /** Taps settings row [row] of the current screen. */
    fun tapRow(row: Int) = view(row).requireViewById<View>(R.id.rowRoot).performClick()

    fun text(v: View, id: Int): String = v.requireViewById<TextView>(id).text.toString()

    fun viewModel(): MainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]

    /** Types [key] on the login screen and taps the button; the result is left to the caller. */
    fun submitKey(key: String) {
        waitFor("the login screen") { screen() is LoginFragment }
        view(R.id.keyInput).let { (it as TextView).text = key }
        view(R.id.loginButton).performClick()
    }

    fun signIn(key: String = ANNA) {
        submitKey(key)
        waitFor("the home screen") { screen() is HomeFragment }
    }

    fun openSettings(): SettingsFragment {
        activity.findViewById<View>(R.id.tabSettings).performClick()
        waitFor("settings") { screen() is SettingsFragment }
        return screen() as SettingsFragment
    }

    /** The open sheet of type [T] among [host]'s children (the activity's without a host), once its view exists. */
    inline fun <reified T : DialogFragment> sheet(host: Fragment? = null): T {
        val fm = host?.childFragmentManager ?: activity.supportFragmentManager
        waitFor(T::class.java.simpleName) { fm.fragments.any { it is T && it.view != null } }
        return fm.fragments.first { it is T } as T
    }

    companion object {
        const val ANNA = "ANNA-7F3Q-K2LD-9XW1"
        const val BORIS = "BORIS-FULL-0001-KQ7"
        const val VERA = "VERA-EXPD-0003-ZP2"
    }
}

package com.zenvifen.vpn

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.ui.tv.TvActivity
import com.zenvifen.vpn.ui.tv.TvQrPlate
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.Backend

/**
 * The start (see README): runs the app under Robolectric against the stand-in backend of stubs/backend and prints
 * what the screen shows, and a picture of it in target/start.png.
 *   mvn -B test -Dtest=StartApp [-Dstart.key=ACCESS-KEY] [-Dstart.tv=true] [-Dstart.approve=CHAT_ID] [-Dstart.tap=id1,id2]
 * Without a key the phone app stays on the login screen; with one it signs in and waits for the home screen.
 * On a TV (start.tv) the QR sign-in screen opens; start.approve makes the stand-in bot approve it for that chat id.
 * start.tap taps the shown views with those resource id names (a name that is no id: the shown text) in order, in the
 * top dialog or sheet when one is open, else in the activity's window, and lets the screen settle after each.
 * The start plays the device: a common phone size or a 1080p TV, the VPN permission granted, and each service that
 * the app starts created and run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnBuilder::class])
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    /** The services the app started, by class name, as the system runs them. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun start() {
        val backend = Backend(0).start().pointAppHere()
        // Pings and the core stand-in's link checks reach the stand-in's https server.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust())
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN permission
        try {
            // The device is on a network with Internet access, as a phone would be.
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            val tv = System.getProperty("start.tv").toBoolean()
            RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television-xhdpi" else "w411dp-h891dp")
            val activity: Activity = if (tv) Robolectric.buildActivity(TvActivity::class.java).setup().get()
            else Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(3000) { false }
            val key = System.getProperty("start.key").orEmpty()
            val chatId = System.getProperty("start.approve").orEmpty()
            if (!tv && key.isNotEmpty()) {
                activity.findViewById<EditText>(R.id.keyInput).setText(key)
                activity.findViewById<View>(R.id.loginButton).performClick()
                settle(20_000) { activity.findViewById<View>(R.id.keyInput)?.isShown != true }
                activity.findViewById<View>(R.id.successHome)?.takeIf { it.isShown }?.performClick()
                settle(10_000) { activity.findViewById<View>(R.id.powerRing)?.isShown == true }
            } else if (tv && chatId.isNotEmpty()) {
                settle(10_000) { backend.pendingQr() != null }
                backend.pendingQr()?.let { backend.approveQr(it, chatId.toLong()) }
                settle(20_000) { find(activity.window.decorView) { it is TvQrPlate } == null }
            }
            settleScreen(activity)
            for (name in System.getProperty("start.tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val id = app.resources.getIdentifier(name, "id", app.packageName)
                val view = find(windows(activity).last()) { if (id != 0) it.id == id else (it as? TextView)?.text?.toString() == name }
                checkNotNull(view) { "no view $name shown" }
                (find(view) { it.hasOnClickListeners() } ?: view).performClick()
                settleScreen(activity)
            }
            val texts = windows(activity).flatMap { visibleTexts(it) }
            println("---- ${activity.javaClass.simpleName} shows ----")
            texts.forEach { println(it) }
            println("----")
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            windows(activity).forEach { it.draw(Canvas(shot)) }
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/start.png")
            assertTrue(texts.isNotEmpty())
        } finally {
            services.values.forEach { it.destroy() }
            backend.stop()
        }
    }

    /** Runs the main looper, its clock kept with real time (network work runs on real threads), and the services the
     * app starts, until [done] or [ms] pass. */
    private fun settle(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runStartedServices()
            if (done()) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until the shown texts, figures aside (timers, counters), stay the same for 3 s, or 30 s pass. */
    private fun settleScreen(activity: Activity) {
        var last = ""
        var since = System.currentTimeMillis()
        settle(30_000) {
            val now = windows(activity).flatMap { visibleTexts(it) }.joinToString("\n").replace(Regex("\\d"), "")
            if (now != last) { last = now; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since >= 3000
        }
    }

    /** Creates each service the app started, or hands the intent to the one already running, as the system does. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, ++startId)
            else services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, ++startId)
        }
    }

    /** The activity's window and, above it, each dialog or sheet that is showing. */
    private fun windows(activity: Activity): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    /** The first shown view under [view] (itself included) that [match]es. */
    private fun find(view: View, match: (View) -> Boolean): View? = if (!view.isShown) null else if (match(view)) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    private fun visibleTexts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (!view.isShown) return out
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.toString().orEmpty() }.trim()
            if (text.isNotEmpty()) out += text
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) visibleTexts(view.getChildAt(i), out)
        return out
    }
}

package com.zenvifen.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend

/**
 * The start (see README): runs the app under Robolectric against the stand-in backend of stubs/backend and prints
 * what the screen shows, and a picture of it in target/start.png.
 *   mvn -B test -Dtest=StartApp [-Dstart.key=ACCESS-KEY] [-Dstart.tv=true] [-Dstart.approve=CHAT_ID]
 * Without a key the phone app stays on the login screen; with one it signs in and waits for the home screen.
 * On a TV (start.tv) the QR sign-in screen opens; start.approve makes the stand-in bot approve it for that chat id.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = Backend(0).start().pointAppHere()
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust()) // pings reach the stand-in's https ping URL
        try {
            // The device is on a network with Internet access, as a phone would be.
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            val tv = System.getProperty("start.tv").toBoolean()
            if (tv) RuntimeEnvironment.setQualifiers("+television")
            val activity: Activity = if (tv) Robolectric.buildActivity(TvActivity::class.java).setup().get()
            else Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(activity, 3000) { false }
            val key = System.getProperty("start.key").orEmpty()
            val chatId = System.getProperty("start.approve").orEmpty()
            if (!tv && key.isNotEmpty()) {
                activity.findViewById<EditText>(R.id.keyInput).setText(key)
                activity.findViewById<View>(R.id.loginButton).performClick()
                settle(activity, 20_000) { activity.findViewById<View>(R.id.keyInput)?.isShown != true }
                activity.findViewById<View>(R.id.successHome)?.takeIf { it.isShown }?.performClick()
                settle(activity, 10_000) { activity.findViewById<View>(R.id.powerRing)?.isShown == true }
            } else if (tv && chatId.isNotEmpty()) {
                settle(activity, 10_000) { backend.pendingQr() != null }
                backend.pendingQr()?.let { backend.approveQr(it, chatId.toLong()) }
                settle(activity, 20_000) { !shows(activity.window.decorView) { it is TvQrPlate } }
            }
            settle(activity, 3000) { false }
            val texts = visibleTexts(activity.window.decorView)
            println("---- ${activity.javaClass.simpleName} shows ----")
            texts.forEach { println(it) }
            println("----")
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/start.png")
            assertTrue(texts.isNotEmpty())
        } finally {
            backend.stop()
        }
    }

    /** Runs the main looper, its clock kept with real time (network work runs on real threads), until [done] or [ms] pass. */
    private fun settle(activity: Activity, ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) break
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shows(view: View, match: (View) -> Boolean): Boolean = view.isShown &&
        (match(view) || view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), match) })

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

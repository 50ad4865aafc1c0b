/*
 * Runs TvActivity under the television qualifier against a local Backend, covering QR sign-in, the
 * power ring turning the VPN on and off, and the back key closing a modal. setUp starts the
 * backend, resets the process-wide view-model factory and marks the active network as having
 * internet; tearDown closes the activity and stops the backend. Work on the main looper advances
 * only inside waitFor. Robolectric only records started services, so the sign-in test builds
 * XrayVpnService itself and feeds it the intents the activity sent.
 */
package com.zenvifen.vpn.ui.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import androidx.lifecycle.ViewModelProvider
import com.zenvifen.vpn.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import com.zenvifen.vpn.testing.ShadowVpnBuilder
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.XrayVpnService
import javax.net.ssl.HttpsURLConnection
import stubs.backend.Backend

/**
 * Native graphics mode makes bitmaps hold real pixels, which the QR reader in scanQr needs in
 * order to decode the image.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvActivityTest {

    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend(0).start().pointAppHere()
        // The view models' factory is process-wide and would hand MainViewModel an earlier test's application (and prefs).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Gives the active network NET_CAPABILITY_INTERNET, so code asking whether a usable
        // connection exists sees one.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** Destroyed after each test, so its view model no longer collects the service's process-wide flows. */
    private var tv: ActivityController<TvActivity>? = null

    @After
    fun tearDown() {
        // tv stays null when a test fails before building the activity, hence the safe call.
        tv?.close()
        backend.stop()
    }

    /**
     * Polls the condition, moving the main looper's clock on 100 ms per round so that delayed
     * posts run. It also sleeps 10 ms so background threads can progress, and fails naming what it
     * waited for after 20 s of wall time.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /**
     * Flattens a view tree into a list, each parent before its children, depth first.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Requires an exact text match on a shown TextView, so a state label is not confused with
     * longer text that contains it.
     */
    private fun TvActivity.shows(text: String) =
        window.decorView.all().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Reads the sign-in QR the way a phone camera would. */
    private fun TvActivity.scanQr(): String? {
        // Takes the first shown TvQrPlate. Null means no QR is on screen yet, which makes the
        // caller's wait try again.
        val plate = window.decorView.all().filterIsInstance<TvQrPlate>().firstOrNull { it.isShown } ?: return null
        // The QR is expected as a BitmapDrawable in the plate's first child; anything else also
        // yields null.
        val qr = ((plate.getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap ?: return null
        // Draws the QR over an opaque white copy (eraseColor(-1) sets every ARGB bit, which is
        // opaque white). Transparent pixels then read as light rather than dark in the luminance
        // source.
        val onWhite = Bitmap.createBitmap(qr.width, qr.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(-1)
            android.graphics.Canvas(this).drawBitmap(qr, 0f, 0f, null)
        }
        val px = IntArray(onWhite.width * onWhite.height)
        onWhite.getPixels(px, 0, onWhite.width, 0, 0, onWhite.width, onWhite.height)
        val source = RGBLuminanceSource(onWhite.width, onWhite.height, px)
        // A failed decode, for instance while the image is not fully drawn, gives null so the wait
        // retries.
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun signsInWithTheQrCodeApprovedInTheBotAndThePowerButtonConnectsAndDisconnects() {
        val tls = HttpsURLConnection.getDefaultSSLSocketFactory()
        // Swaps the default SSL socket factory for one that trusts the backend's certificate. The
        // old factory is restored in finally, even when an assertion fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.trust())
        // A null prepare result means the VPN permission has already been granted, so connecting
        // needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        try {
            val activity = Robolectric.buildActivity(TvActivity::class.java).also { tv = it }.setup().get()
            assertTrue(activity.currentScreen is TvLoginScreen)
            var link: String? = null
            waitFor("the QR code") { link = activity.scanQr(); link != null }
            // Approves the token taken from the scanned link after "start=auth_", as the bot would
            // on the phone side. The activity must then move on to the home screen.
            assertTrue(backend.approveQr(link!!.substringAfter("start=auth_"), 1001))
            waitFor("the home screen") { activity.currentScreen is TvHomeScreen }
            assertTrue(activity.shows(activity.getString(R.string.tv_state_off)))
            val ring = activity.window.decorView.all().filterIsInstance<TvPowerRing>().single()

            ring.performClick()
            // The ring's click only asks for the service. The test builds the service with the
            // ACTION_START intent the app sent and runs onStartCommand with start id 1.
            val service = Robolectric.buildService(XrayVpnService::class.java, started(XrayVpnService.ACTION_START)).create()
            service.startCommand(0, 1)
            waitFor("the on state") { activity.shows(activity.getString(R.string.tv_state_on)) }

            ring.performClick()
            // Stopping likewise goes through onStartCommand, using the ACTION_STOP intent that the
            // second click sent, with start id 2.
            service.get().onStartCommand(started(XrayVpnService.ACTION_STOP), 0, 2)
            waitFor("the off state") { activity.shows(activity.getString(R.string.tv_state_off)) }
            // Besides the off label, the view model's own state must be Disconnected.
            assertTrue(activity.vm.vpnState.value is VpnState.Disconnected)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls)
        }
    }

    /** The next intent the app started the service with that has [action]. */
    private fun started(action: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        var found: Intent? = null
        waitFor(action) {
            // Drains the recorded started-service intents until one has the wanted action; intents
            // with other actions are consumed and lost to later calls. An empty queue breaks the
            // inner loop, so waitFor runs the looper and tries again.
            while (found == null) found = (shadowOf(app).nextStartedService ?: break).takeIf { it.action == action }
            found != null
        }
        return found!!
    }

    @Test
    fun backClosesTheOpenModalBeforeLeaving() {
        // On the login screen, the first back press opens the exit question. The second closes
        // that modal, and the activity stays on the login screen without finishing.
        val activity = Robolectric.buildActivity(TvActivity::class.java).also { tv = it }.setup().get()
        val exitTitle = activity.getString(R.string.tv_exit_title)

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the exit question") { activity.shows(exitTitle) }

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the modal to close") { !activity.shows(exitTitle) }
        assertTrue(activity.currentScreen is TvLoginScreen)
        assertFalse(activity.isFinishing)
    }
}

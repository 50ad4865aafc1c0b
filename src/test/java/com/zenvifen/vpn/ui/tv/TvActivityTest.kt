package com.zenvifen.vpn.ui.tv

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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvActivityTest {

    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend(0).start()
        System.setProperty("zenvifen.api.base", backend.baseUrl())
        System.setProperty("zenvifen.api.key", backend.publicKey())
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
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

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun TvActivity.shows(text: String) =
        window.decorView.all().any { it is TextView && it.isShown && it.text.toString() == text }

    /** Reads the sign-in QR the way a phone camera would. */
    private fun TvActivity.scanQr(): String? {
        val plate = window.decorView.all().filterIsInstance<TvQrPlate>().firstOrNull { it.isShown } ?: return null
        val qr = ((plate.getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap ?: return null
        val onWhite = Bitmap.createBitmap(qr.width, qr.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(-1)
            android.graphics.Canvas(this).drawBitmap(qr, 0f, 0f, null)
        }
        val px = IntArray(onWhite.width * onWhite.height)
        onWhite.getPixels(px, 0, onWhite.width, 0, 0, onWhite.width, onWhite.height)
        val source = RGBLuminanceSource(onWhite.width, onWhite.height, px)
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
    }

    @Test
    fun signsInWithTheQrCodeApprovedInTheBot() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        assertTrue(activity.currentScreen is TvLoginScreen)

        var link: String? = null
        waitFor("the QR code") { link = activity.scanQr(); link != null }
        val reqToken = link!!.substringAfter("start=auth_")
        assertTrue(backend.approveQr(reqToken, 1001))

        waitFor("the home screen") { activity.currentScreen is TvHomeScreen }
        assertTrue(activity.shows(activity.getString(R.string.tv_state_off)))
    }

    @Test
    fun backClosesTheOpenModalBeforeLeaving() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val exitTitle = activity.getString(R.string.tv_exit_title)

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the exit question") { activity.shows(exitTitle) }

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the modal to close") { !activity.shows(exitTitle) }
        assertTrue(activity.currentScreen is TvLoginScreen)
        assertFalse(activity.isFinishing)
    }
}

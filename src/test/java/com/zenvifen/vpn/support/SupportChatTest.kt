/*
 * Runs the support chat end to end: SupportViewModel against a local Backend, covering text
 * sending, operator replies through polling, persistence across a simulated restart, blank input,
 * image attachments and the SupportFragment screen. Each test starts a new Backend, clears the
 * repository and database singletons by reflection, saves the access key through ApiService and
 * only then builds the view model. Teardown pauses the screen, clears the singletons again and
 * stops the backend. Sending and polling finish off the test thread, so every check polls with
 * waitFor, and serverTexts reads back what the backend actually stored.
 */
package com.zenvifen.vpn.support

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.ui.SupportAdapter
import com.zenvifen.vpn.ui.SupportFragment
import com.zenvifen.vpn.viewmodel.SupportViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SupportChatTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    private lateinit var vm: SupportViewModel

    @Before
    fun setUp() {
        // The reset comes before the token is saved and before the view model is built, so the new
        // view model never picks up a repository or database left by an earlier test.
        backend = Backend(0).start().pointAppHere().apply { longPollMs = 1_000 }
        resetSingletons()
        // The key is stored before SupportViewModel is created, so the view model's first requests
        // already carry it.
        ApiService(app).saveToken(ACCESS_KEY)
        vm = SupportViewModel(app)
    }

    @After
    fun tearDown() {
        // Pausing comes first, then the singletons are dropped, and the backend is stopped last,
        // so nothing is still polling a server that has gone.
        vm.onScreenPaused()
        resetSingletons()
        backend.stop()
    }

    // The repository and its Room database are process-wide singletons; dropping them is what a
    // process restart does.
    private fun resetSingletons() {
        // stopPolling runs before the field is nulled; otherwise the old repository would keep
        // polling after the next test starts. The database is likewise closed before its INSTANCE
        // is cleared.
        SupportRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { f ->
            (f.get(null) as SupportRepository?)?.stopPolling()
            f.set(null, null)
        }
        SupportDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { f ->
            (f.get(null) as SupportDatabase?)?.close()
            f.set(null, null)
        }
    }

    /**
     * Returns the first non-null value that value() produces, checking every 50 ms for up to 15
     * seconds. Otherwise it throws an AssertionError naming what. It does not pump the main
     * looper, so the awaited work has to finish on other threads.
     */
    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * after = 0 with wait = false asks for the whole history in one immediate request, without a
     * long poll, and keeps only the texts.
     */
    private fun serverTexts() = runBlocking { ApiService(app).getSupportMessages(after = 0, wait = false).messages.map { it.text } }

    /**
     * singleOrNull gives null when two entries match, so a duplicated message never satisfies the
     * wait and the test times out instead of passing. A match needs SENT status and a server id.
     */
    private fun sent(text: String) = waitFor("'$text' sent") {
        vm.messages.value.singleOrNull { it.text == text && it.status == UiMessage.Status.SENT && it.hasServerId }
    }

    @Test
    fun textMessageReachesTheBackendAndShowsAsSent() {
        // Surrounding spaces are deliberate: sent() looks for the trimmed text, so the message
        // must be trimmed before it is stored and sent.
        vm.sendText("  Hello, the app won't connect  ")

        val msg = sent("Hello, the app won't connect")
        assertTrue(msg.isOutgoing)
        assertEquals(listOf("Hello, the app won't connect"), serverTexts())
        // Exactly one entry means the sent message did not show up a second time once the server
        // confirmed it.
        assertEquals(1, vm.messages.value.size)
    }

    @Test
    fun operatorReplyArrivesThroughTheLongPoll() {
        vm.sendText("Is anyone there?")
        sent("Is anyone there?")
        // The reply is posted only after the screen is resumed, so it has to arrive through the
        // view model's polling and not through a first load.
        vm.onScreenResumed()

        backend.operatorReply(CHAT_ID, "Yes, how can we help?")

        val reply = waitFor("operator reply") { vm.messages.value.firstOrNull { it.sender == "operator" } }
        assertEquals("Yes, how can we help?", reply.text)
        // takeIf turns any count other than exactly 1 into null, so the wait continues until the
        // unread counter settles at one.
        waitFor("unread count") { vm.unread.value.takeIf { it == 1 } }
        // The operator's answer also marks the user's message read (the double tick).
        waitFor("read tick") { vm.messages.value.firstOrNull { it.isOutgoing && it.read } }
    }

    @Test
    fun messagesSurviveARestartThroughTheRoomCache() {
        vm.sendText("Keep this")
        val before = sent("Keep this")

        // The backend is stopped before the restart, so after the restart the message can only
        // come from the local Room cache.
        backend.stop()
        vm.onScreenPaused()
        resetSingletons()
        vm = SupportViewModel(app)
        vm.onScreenResumed()

        val after = waitFor("cached message") { vm.messages.value.singleOrNull { it.text == "Keep this" } }
        // The same id before and after shows that the cached row is the same message, not a copy
        // refetched under a new id.
        assertEquals(before.id, after.id)
        assertEquals(UiMessage.Status.SENT, after.status)
    }

    @Test
    fun blankMessageIsNotSent() {
        // The blank send comes first. The later checks, locally and on the server, find only the
        // real question, so whitespace-only input produced neither a list entry nor a request.
        vm.sendText("   ")
        vm.sendText("Real question")

        sent("Real question")
        assertEquals(listOf("Real question"), vm.messages.value.map { it.text })
        assertEquals(listOf("Real question"), serverTexts())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageAttachmentIsSentAndItsThumbnailShows() = runBlocking {
        val picked = java.io.File(app.filesDir, "photo.png")
        // A 64×48 bitmap is used so width and height differ: width 64 is checked from the local
        // copy and height 48 from the downloaded copy.
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        vm.sendAttachment(Uri.fromFile(picked), "image")

        val msg = waitFor("image sent") {
            vm.messages.value.singleOrNull { it.type == "image" && it.status == UiMessage.Status.SENT && it.hasServerId }
        }
        assertEquals("photo.png", msg.fileName)
        assertEquals(64, MediaCache.loadThumbnail(app, msg)?.width)
        // Without the local copy the thumbnail comes from the file downloaded from the backend.
        assertEquals(48, MediaCache.loadThumbnail(app, msg.copy(localUri = null))?.height)
        // Exactly one file in cacheDir/support_files, with the same byte length as the picked PNG,
        // shows that the download stored the whole file once. The !! fails if that folder does not
        // exist.
        assertTrue(java.io.File(app.cacheDir, "support_files").listFiles()!!.single().length() == picked.length())
    }

    @Test
    fun messageTypedOnTheSupportScreenShowsAsSentAndTheReplyAppears() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_AmneziaWG)
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val fragment = SupportFragment()
        // commitNow attaches the fragment synchronously, so requireView works on the very next
        // line.
        activity.supportFragmentManager.beginTransaction().add(container.id, fragment).commitNow()
        val view = fragment.requireView()

        view.findViewById<EditText>(R.id.messageInput).setText("Sent from the screen")
        view.findViewById<View>(R.id.sendButton).performClick()
        // The operator reply is posted right after the tap, without waiting for the send to
        // finish, so both must end up in the list whatever order they arrive in.
        backend.operatorReply(CHAT_ID, "Operator here")

        val adapter = view.findViewById<RecyclerView>(R.id.messagesList).adapter as SupportAdapter
        waitFor("both messages on screen") {
            // Each poll drains the main looper so that list updates posted to the main thread
            // reach adapter.currentList.
            shadowOf(Looper.getMainLooper()).idle()
            adapter.currentList.takeIf { list ->
                list.any { it.text == "Sent from the screen" && it.status == UiMessage.Status.SENT } &&
                    list.any { it.sender == "operator" && it.text == "Operator here" }
            }
        }
        // An empty input after the send shows that the screen clears the field once the message is
        // handed off.
        assertEquals("", view.findViewById<EditText>(R.id.messageInput).text.toString())
        // The fragment is removed while the activity still exists, before tearDown pauses the view
        // model and stops the backend.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
    }

    private companion object {
        /**
         * The chat id that backend.operatorReply addresses.
         */
        const val CHAT_ID = 1001L
        const val ACCESS_KEY = "ANNA-7F3Q-K2LD-9XW1"
    }
}

/*
 * Covers "report a problem" from start to finish. The test signs in with a subscription link
 * instead of a bare key, opens the report screen from Settings and sends a note. It then checks
 * that the code on the sent card matches the backend's only stored report, and that the report's
 * JSON carries the note.
 */
package com.zenvifen.vpn.ui

import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.zenvifen.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Report a problem": Settings → the report screen → send; the code the backend gave is shown. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class DiagnosticsFragmentTest : AppHarness() {

    @Test
    fun reportIsSentWithTheNoteAndItsCodeShown() {
        // A full subscription link is accepted as the sign-in key.
        signIn("https://sub.vpn-service.example/anna7f3qk2ld")
        openSettings()
        tapRow(R.id.rowReport)
        waitFor("the report screen") { screen() is DiagnosticsFragment }

        val view = screen()!!.requireView()
        view.requireViewById<TextView>(R.id.noteInput).text = "no internet at work"
        view.requireViewById<View>(R.id.sendButton).performClick()
        waitFor("the sent card") { view.requireViewById<View>(R.id.sentCard).isShown }

        // single() fails if the backend holds no report or more than one. Each map entry splits
        // into the code and the raw JSON body.
        val (code, report) = backend.diagnosticReports().entries.single()
        assertEquals(code, view.requireViewById<TextView>(R.id.codeText).text.toString())
        assertEquals("no internet at work", JsonParser.parseString(report).asJsonObject.get("note").asString)
    }
}

/*
 * Checks HelpSheet inside a bare AppCompatActivity: the guide's content, answers that open on a
 * tap, at most one open guide, and the height cap of MaxHeightScrollView. open shows a guide
 * through HelpSheet.show, drains the main looper so the fragment transaction runs, and then finds
 * the sheet by HelpSheet.TAG. JUnit builds a new instance for each test, so every test gets its
 * own activity and fragment manager.
 */
package com.zenvifen.vpn.ui

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenvifen.vpn.R
import com.zenvifen.vpn.ui.help.HelpContents
import com.zenvifen.vpn.ui.help.HelpSheet
import com.zenvifen.vpn.ui.widget.MaxHeightScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The DNS / exceptions guides, opened the way DnsFragment and AppSelectionFragment open them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class HelpSheetTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fm = activity.supportFragmentManager

    /**
     * Showing is not synchronous, so without the idle() the lookup by TAG would find nothing and
     * the cast would fail.
     */
    private fun open(content: com.zenvifen.vpn.ui.help.HelpContent): View {
        HelpSheet.show(fm, content)
        shadowOf(Looper.getMainLooper()).idle()
        return (fm.findFragmentByTag(HelpSheet.TAG) as HelpSheet).requireView()
    }

    @Test
    fun guideShowsItsContentAndOpensAnAnswerOnTap() {
        val root = open(HelpContents.DNS)
        assertEquals(activity.getString(R.string.help_dns_title), root.requireViewById<TextView>(R.id.helpTitle).text.toString())
        // The DNS guide has three step rows.
        assertEquals(3, root.requireViewById<LinearLayout>(R.id.helpSteps).childCount)
        // The DNS guide has no mode lines.
        assertEquals(View.GONE, root.requireViewById<View>(R.id.helpModes).visibility)

        val faq = root.requireViewById<LinearLayout>(R.id.helpFaq)
        // Each of the four FAQ entries is a LinearLayout with the question at index 0 and the
        // answer at index 1. The answer stays GONE until the question is tapped.
        assertEquals(4, faq.childCount)
        val first = faq.getChildAt(0) as LinearLayout
        val answer = first.getChildAt(1) as TextView
        assertEquals(activity.getString(R.string.help_dns_a1), answer.text.toString())
        assertEquals(View.GONE, answer.visibility)
        first.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, answer.visibility)
    }

    @Test
    fun secondTapWhileOpenDoesNotStackAnotherGuide() {
        open(HelpContents.EXCEPTIONS)
        // The same guide is shown again while it is open; the count of HelpSheet fragments must
        // stay at one.
        HelpSheet.show(fm, HelpContents.EXCEPTIONS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, fm.fragments.count { it is HelpSheet })
        val root = (fm.findFragmentByTag(HelpSheet.TAG) as HelpSheet).requireView()
        // Unlike the DNS guide, the exceptions guide shows its two mode lines.
        assertEquals(2, root.requireViewById<LinearLayout>(R.id.helpModes).childCount)
    }

    @Test
    fun scrollAreaStopsGrowingAtItsCap() {
        val scroll = MaxHeightScrollView(activity)
        scroll.addView(View(activity).apply { minimumHeight = 1000 }, FrameLayout.LayoutParams(10, 1000))
        // With an UNSPECIFIED height, the 1000 px child would make the view 1000 tall; the 300 px
        // cap holds it at 300.
        scroll.maxHeightPx = 300
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(300, scroll.measuredHeight)
        // Zero turns the cap off, so the measured height follows the child (1000) within the
        // AT_MOST limit of 2000.
        scroll.maxHeightPx = 0
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        assertTrue(scroll.measuredHeight in 1000..2000)
    }
}

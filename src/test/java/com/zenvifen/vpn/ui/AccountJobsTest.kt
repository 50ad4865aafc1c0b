/*
 * Drives account tasks through MainActivity on top of AppHarness and a local Backend: payment
 * quotes and starting a payment, the support button on a downgrade, the buy button for an ended
 * subscription, renaming a device, freeing a hardware slot, logout, switching to Russian, and
 * signing in at the device limit. Each test signs in with one of the harness keys (ANNA, BORIS or
 * VERA), taps views by id and uses waitFor, which also advances the main looper, until the UI or
 * backend reaches the expected state. Some tests also query the backend directly through
 * viewModel().apiService. The "en" qualifier keeps the string comparisons stable.
 */
package com.zenvifen.vpn.ui

import android.app.LocaleManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.ui.payment.PaymentFlow
import com.zenvifen.vpn.ui.payment.PaymentResultSheet
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.sheets.DeviceSheet
import com.zenvifen.vpn.ui.sheets.DeviceSlotsSheet
import com.zenvifen.vpn.ui.sheets.LanguageSheet
import com.zenvifen.vpn.ui.sheets.LoginIssueSheet
import com.zenvifen.vpn.ui.sheets.LogoutSheet
import com.zenvifen.vpn.ui.sheets.ProfileSheet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Account jobs from the start against the stand-in — payments, devices, slots, language, logout. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class AccountJobsTest : AppHarness() {

    /**
     * Collects the text of every TextView under this group, depth-first in child order, recursing
     * into nested groups; other views add nothing. Editable fields count as TextViews too, which
     * the rename test relies on.
     */
    private fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap { i ->
        when (val c = getChildAt(i)) { is ViewGroup -> c.texts(); is TextView -> listOf(c.text.toString()); else -> emptyList() }
    }

    /** Signs in as Anna and opens PaymentSheet from the profile sheet, once its first quote is in. */
    private fun openPaymentSheet(): View {
        signIn()
        val settings = openSettings()
        waitFor("profile card") { view(R.id.profileCard).isShown }
        view(R.id.profileCard).performClick()
        val profile = sheet<ProfileSheet>(settings).requireView()
        waitFor("billing") { profile.requireViewById<View>(R.id.profileSecondary).isShown }
        // The profile sheet must show an end date such as "Until 12 June 2026": one number, one
        // word, then a four-digit year.
        assertTrue((profile as ViewGroup).texts().any { it.matches(Regex("Until \\d+ \\w+ \\d{4}")) })
        profile.requireViewById<View>(R.id.profileSecondary).performClick()
        val pay = sheet<PaymentSheet>(settings).requireView()
        // The note switching to pay_nothing_to_change shows that the first quote, for the plan as
        // it stands, has come back.
        waitFor("the first quote") { text(pay, R.id.payNote) == activity.getString(R.string.pay_nothing_to_change) }
        return pay
    }

    @Test
    fun quoteForMoreDevicesCostsMoreAndPaymentWaitsWhileThePaymentIsPending() {
        val pay = openPaymentSheet()
        val rows = pay.requireViewById<ViewGroup>(R.id.summaryRows)
        // Each call taps devicesPlus once, so the calls are order-dependent: the first must reach
        // "4" and the second "5". The wait also needs the pay button to stop showing
        // pay_calculating, so the quote being read is fresh. The second summary row is read and
        // reduced to its digits, so a value like "+120" becomes 120.
        fun surchargeFor(devices: String): Int {
            pay.requireViewById<View>(R.id.devicesPlus).performClick()
            waitFor("the quote for $devices") {
                text(pay, R.id.devicesValue) == devices && text(pay, R.id.payButton) != activity.getString(R.string.pay_calculating)
            }
            return text(rows.getChildAt(1), R.id.summaryValue).filter(Char::isDigit).toInt()
        }
        val four = surchargeFor("4")
        // Five devices must cost strictly more than four.
        assertTrue(surchargeFor("5") > four)
        // Above the balance: a payment is made, its page opened, and the result sheet waits on it.
        waitFor("payable") { pay.requireViewById<View>(R.id.payButton).isEnabled }
        pay.requireViewById<View>(R.id.payButton).performClick()
        val result = sheet<PaymentResultSheet>().requireView()
        assertEquals(activity.getString(R.string.pay_res_wait), text(result, R.id.resultTitle))
        // Starting the payment launches an activity whose intent data points at the payment host;
        // nextStartedActivity reads that intent from the shadow.
        assertEquals("yoomoney.ru", shadowOf(activity).nextStartedActivity.data?.host)
        PaymentFlow.reset(activity)
    }

    @Test
    fun downgradeOffersTheSupportButtonWithItsWord() {
        val pay = openPaymentSheet()
        // The first plan in planRow is the lower one, so choosing it makes a downgrade.
        pay.requireViewById<ViewGroup>(R.id.planRow).getChildAt(0).performClick() // Standard, below Anna's Premium
        waitFor("the support button") { pay.requireViewById<View>(R.id.paySupport).isShown }
        assertEquals(activity.getString(R.string.pay_res_support), text(pay, R.id.paySupport))
    }

    @Test
    fun endedSubscriptionShowsTheBuyButtonThatOpensPayment() {
        // VERA's subscription has ended. After login, the success screen's successHome button
        // leads to home, where the buy button shows.
        submitKey(VERA)
        waitFor("the way home") { activity.findViewById<View>(R.id.successHome)?.isShown == true }
        activity.findViewById<View>(R.id.successHome).performClick()
        waitFor("the buy button") { screen() is HomeFragment && view(R.id.buyButton).isShown }
        view(R.id.buyButton).performClick()
        // PaymentSheet is looked up among the nav host fragment's children, not the activity's own
        // fragments.
        sheet<PaymentSheet>(activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment))
    }

    @Test
    fun renameShowsTheNewNameInTheDeviceList() {
        signIn()
        val settings = openSettings()
        val list = view(R.id.devicesContainer) as ViewGroup
        // Two rows must be present. The second row is tapped, so the rename applies to a device
        // other than the first in the list.
        waitFor("both devices") { list.childCount == 2 }
        list.getChildAt(1).requireViewById<View>(R.id.deviceRow).performClick()
        val sheet = sheet<DeviceSheet>(settings).requireView()
        sheet.requireViewById<View>(R.id.deviceEdit).performClick()
        // The new name is set straight on the input field; no typing events are sent.
        sheet.requireViewById<TextView>(R.id.deviceNameInput).text = "Kitchen tablet"
        sheet.requireViewById<View>(R.id.deviceEditSave).performClick()
        // The wait passes once the new name appears anywhere in the list's text, wherever in the
        // row it is shown.
        waitFor("the new name in the list") { "Kitchen tablet" in list.texts() }
    }

    @Test
    fun freedSlotIsGoneFromTheBackend() {
        signIn()
        val settings = openSettings()
        tapRow(R.id.rowSlots)
        val slots = sheet<DeviceSlotsSheet>(settings).requireView().requireViewById<ViewGroup>(R.id.slotsList)
        waitFor("two slots") { slots.childCount == 2 }
        // Of the two slots, the chosen one is the first whose slotFree button is visible. Only
        // that slot can be freed, and its name is checked to be the seeded laptop.
        val other = (0 until 2).map { slots.getChildAt(it) }.first { it.requireViewById<View>(R.id.slotFree).isShown }
        assertEquals("Anna's laptop", text(other, R.id.slotName))
        other.requireViewById<View>(R.id.slotFree).performClick()
        // Freeing takes two taps: slotFree and then slotConfirm.
        other.requireViewById<View>(R.id.slotConfirm).performClick()
        waitFor("one slot left") { slots.childCount == 1 }
        // The backend is asked directly; orEmpty treats a missing device list as empty, so the
        // assertion still holds.
        assertFalse(runBlocking { viewModel().apiService.hwidSlots() }.devices.orEmpty().any { it.name == "Anna's laptop" })
    }

    @Test
    fun logoutReturnsToLoginAndTellsTheBackend() {
        signIn()
        val settings = openSettings()
        view(R.id.logoutCard).performClick()
        sheet<LogoutSheet>(settings).requireView().requireViewById<View>(R.id.logoutConfirm).performClick()
        waitFor("the login screen") { screen() is LoginFragment }
        // Only the seeded laptop is left on the account once the stand-in has heard of the logout.
        waitFor("the backend told") { runBlocking { viewModel().apiService.hwidSlots(ANNA) }.devices!!.map { it.name } == listOf("Anna's laptop") }
    }

    @Test
    fun languageSwitchShowsRussianText() {
        signIn()
        val settings = openSettings()
        tapRow(R.id.rowLanguage)
        val options = sheet<LanguageSheet>(settings).requireView().requireViewById<ViewGroup>(R.id.languageList)
        // The first option in the list is expected to be Russian, since the test then waits for
        // the "ru" locale tag.
        options.getChildAt(0).requireViewById<View>(R.id.optionBody).performClick()
        val locales = activity.getSystemService(LocaleManager::class.java)
        // LocaleManager holds the per-app locale. The wait ends only when the tag list is exactly
        // "ru".
        waitFor("the app locale") { locales.applicationLocales.toLanguageTags() == "ru" }
        // The system applies a per-app locale by recreating the activity in it.
        RuntimeEnvironment.setQualifiers("ru")
        controller.recreate()
        // The safe calls yield null until a SettingsFragment with a view is back after the
        // recreate; then the language row's title must be its Russian string.
        waitFor("Russian text") { (screen() as? SettingsFragment)?.view?.let { text(it.requireViewById(R.id.rowLanguage), R.id.rowTitle) } == "Язык" }
    }

    @Test
    fun deviceLimitSignInShowsTheIssueSheetAndEntersOnceASlotIsFreed() {
        // BORIS is at the device limit, so login opens LoginIssueSheet inside the current screen
        // instead of going home.
        submitKey(BORIS)
        val issue = sheet<LoginIssueSheet>(screen()!!).requireView()
        assertEquals(activity.getString(R.string.login_limit_title), text(issue, R.id.issueTitle))
        val unbind = activity.getString(R.string.login_unbind)
        // Searches depth-first, in child order, for the first TextView whose text equals
        // login_unbind, returning null if there is none; the !! below then fails.
        fun find(v: View): View? = if (v is TextView && v.text == unbind) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(issue.requireViewById(R.id.limitDevices))!!.performClick()
        // Once a device is unbound, the sheet's title changes to the freed-slot title;
        // issuePrimary then finishes the login.
        waitFor("the freed slot") { text(issue, R.id.issueTitle) == activity.getString(R.string.login_limit_freed_title) }
        issue.requireViewById<View>(R.id.issuePrimary).performClick()
        waitFor("the home screen") { screen() is HomeFragment }
    }
}

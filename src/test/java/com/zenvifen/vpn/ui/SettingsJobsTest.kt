/*
 * Drives the Settings jobs of the running app one test at a time: leaving a server out of Auto,
 * saving a custom DNS that XrayVpnService then reads, excluding an app and a site, starting an
 * update, and being held by a forced update. Each test signs in and reaches Settings through
 * signedInSettings. It then acts on views by id and polls with waitFor until the screen, VpnPrefs,
 * the view model or the service shows the result. Outcomes are read from that saved or exposed
 * state, not taken from the taps alone.
 */
package com.zenvifen.vpn.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.ui.help.HelpSheet
import com.zenvifen.vpn.ui.sheets.AutoSelectSheet
import com.zenvifen.vpn.ui.sheets.UpdateSheet
import com.zenvifen.vpn.ui.update.ForcedUpdateDialog
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.VpnPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The Settings jobs run from MainActivity's start against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class SettingsJobsTest : AppHarness() {

    /**
     * Application context for the tests that install a package through its package manager or read
     * VpnPrefs back.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /** Also the update flag, which the update checks set process-wide. */
    override fun freshProcess() {
        // UpdateBadgeState lives for the whole process, so a pending-update flag raised by one
        // test's update check would still be true in the next test. It is cleared before the
        // harness's own reset runs.
        UpdateBadgeState.set(false)
        super.freshProcess()
    }

    private fun shown(root: View, text: String): Boolean = root.isShown &&
        ((root as? TextView)?.text?.toString()?.contains(text) == true ||
            (root is ViewGroup && (0 until root.childCount).any { shown(root.getChildAt(it), text) }))

    /**
     * Signs in, switches to the settings tab and waits until the current screen is a
     * SettingsFragment. That fragment is returned because the sheet lookups take it as their host.
     */
    private fun signedInSettings(): SettingsFragment {
        signIn()
        activity.openSettingsTab()
        waitFor("settings") { screen() is SettingsFragment }
        return screen() as SettingsFragment
    }

    /**
     * Opens the help sheet of the current screen and waits until it shows the given title. It then
     * dismisses the sheet at once, so the steps that follow act on the screen below rather than on
     * the sheet.
     */
    private fun opensGuide(title: Int) {
        view(R.id.helpButton).performClick()
        val guide = sheet<HelpSheet>(screen()!!)
        waitFor("the guide") { shown(guide.requireView(), activity.getString(title)) }
        guide.dismissNow()
    }

    /**
     * Picks the first option in the Auto sheet and saves. The first of all candidates (showAll =
     * true) must then be missing from Auto's candidates, while at least one other remains.
     */
    @Test
    fun autoSelectChoiceIsSavedAndNarrowsAutosCandidates() {
        val settings = signedInSettings()
        val vm = viewModel()
        // More than one candidate is needed, so that the list can still be non-empty after one is
        // left out, which the last assertion checks.
        waitFor("servers") { vm.autoCandidates().size > 1 }
        val first = vm.autoCandidates(showAll = true).first()
        tapRow(R.id.rowAuto)
        val sheet = sheet<AutoSelectSheet>(settings).requireView()
        sheet.requireViewById<LinearLayout>(R.id.autoList).getChildAt(0).requireViewById<View>(R.id.optionBody).performClick()
        sheet.requireViewById<View>(R.id.autoSave).performClick()
        // The saved toast is searched for in the activity's whole decor view, because it is not
        // part of the sheet.
        waitFor("the saved toast") { shown(activity.window.decorView, activity.getString(R.string.auto_select_saved)) }
        assertFalse(vm.autoCandidates().any { it.id == first.id })
        assertTrue(vm.autoCandidates().isNotEmpty())
    }

    /**
     * Picks the last row of the DNS list and types two comma-separated addresses into the custom
     * input. Going back must return to Settings, whose DNS row then shows the first address.
     */
    @Test
    fun customDnsSavedOnDnsScreenIsWhatTheServiceUses() {
        signedInSettings()
        tapRow(R.id.rowDns)
        waitFor("the DNS screen") { screen() is DnsFragment }
        opensGuide(R.string.help_dns_title)
        val rows = view(R.id.dnsRows) as LinearLayout
        rows.getChildAt(rows.childCount - 1).requireViewById<View>(R.id.dnsRow).performClick()
        (view(R.id.customDnsInput) as TextView).text = "1.2.3.4, 5.6.7.8"
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("settings showing the custom DNS") { screen() is SettingsFragment && shown(view(R.id.rowDns), "1.2.3.4") }
        // A service built in the same process reads the saved prefs. dnsServers is private, so it
        // is called by reflection, and the typed text must come back as two separate addresses in
        // their order.
        val service = Robolectric.buildService(XrayVpnService::class.java).get()
        val dns = XrayVpnService::class.java.getDeclaredMethod("dnsServers").apply { isAccessible = true }.invoke(service)
        assertEquals(listOf("1.2.3.4", "5.6.7.8"), dns)
    }

    @Test
    fun appExcludedAndSiteAddedOnExceptionsScreenAreSaved() {
        // Installs a package with a label, so the Exceptions list has a row that can be found by
        // the name "Example Browser".
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Example Browser" }
        })
        signedInSettings()
        tapRow(R.id.rowExceptions)
        waitFor("the exceptions screen") { screen() is AppSelectionFragment }
        opensGuide(R.string.help_exc_title)
        val list = view(R.id.appsList) as RecyclerView
        // The app rows are only present once the list has been filled and laid out. The test
        // therefore polls the RecyclerView's children before clicking the labelled row.
        waitFor("the app row") { (0 until list.childCount).any { shown(list.getChildAt(it), "Example Browser") } }
        (0 until list.childCount).map(list::getChildAt).first { shown(it, "Example Browser") }.performClick()
        ((view(R.id.excTabs) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick() // the Sites tab
        (view(R.id.siteInput) as TextView).text = "example.org"
        view(R.id.siteAdd).performClick()
        // The rules card must show the domain before the test leaves, so the add has taken effect
        // on screen.
        waitFor("the site rule") { shown(view(R.id.rulesCard), "example.org") }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("settings") { screen() is SettingsFragment }
        // Both results are read from fresh VpnPrefs after returning to Settings, which shows they
        // were stored and not only held by the screen. Site rules are kept per mode, and "EXCLUDE"
        // is the list the Sites tab added to here.
        assertEquals(setOf("org.example.browser"), VpnPrefs(ctx).splitAppsExclude)
        assertEquals(listOf(SiteRule("example.org")), VpnPrefs(ctx).siteRules("EXCLUDE"))
    }

    /**
     * The backend offers version 6.0.16, which the sheet must show. Allowing package installs lets
     * the start button go on to the download. The result is a dialog with the verification-failure
     * string, so the latest dialog's window is searched rather than the sheet.
     */
    @Test
    fun updateOfferShowsTheUpdateSheet() {
        val settings = signedInSettings()
        tapRow(R.id.rowUpdate)
        val sheet = sheet<UpdateSheet>(settings).requireView()
        waitFor("the offer of 6.0.16") { shown(sheet, "Version 6.0.16 is available") }
        // The stand-in's package is no app signed like this one: the download is refused.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        sheet.requireViewById<View>(R.id.updateStart).performClick()
        waitFor("the verification failure") {
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { shown(it, activity.getString(R.string.update_verify_failed)) } == true
        }
    }

    @Test
    fun forcedUpdateBlocksTheHomeScreen() {
        signIn()
        // The update check made at sign-in has to raise the badge before the backend's update
        // answer is changed with setUpdate. The flag is then cleared, so what follows comes from
        // the relaunch's own check.
        waitFor("the first update check") { UpdateBadgeState.hasPendingUpdate.value }
        backend.setUpdate(80, 78)
        UpdateBadgeState.set(false)
        launch() // the app started again, signed in
        // After relaunch, Home must be the screen and the ForcedUpdateDialog, found by its tag,
        // must be showing over it.
        waitFor("home under the forced update") {
            screen() is HomeFragment && (activity.supportFragmentManager.findFragmentByTag(ForcedUpdateDialog.TAG) as? ForcedUpdateDialog)?.dialog?.isShowing == true
        }
        val dialog = activity.supportFragmentManager.findFragmentByTag(ForcedUpdateDialog.TAG) as ForcedUpdateDialog
        // The dialog cannot be cancelled. A back press on the dialog's own dispatcher must leave
        // it showing, still saying that 6.0.15 is no longer supported.
        assertFalse(dialog.isCancelable)
        (dialog.dialog as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        assertTrue(dialog.dialog!!.isShowing && shown(dialog.requireView(), "6.0.15 is no longer supported"))
    }
}

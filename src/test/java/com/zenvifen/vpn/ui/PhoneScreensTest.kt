/*
 * Smoke-tests the phone app through AppHarness: the empty-key error, a sign-in that survives a
 * trip to QR login while its request is pending, the Auto card of the server list, and a walk that
 * signs in, visits each tab and opens every Settings row. Rows that open sheets are checked in the
 * Settings fragment's child manager and then dismissed. Rows that navigate are followed and then
 * left with back, which must return to the same Settings instance. The leak-protection row opens a
 * plain dialog, which is found through ShadowDialog.
 */
package com.zenvifen.vpn.ui

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.zenvifen.vpn.R
import com.zenvifen.vpn.ui.sheets.AutoSelectSheet
import com.zenvifen.vpn.ui.sheets.DeviceSheet
import com.zenvifen.vpn.ui.sheets.DeviceSlotsSheet
import com.zenvifen.vpn.ui.sheets.LanguageSheet
import com.zenvifen.vpn.ui.sheets.LogoutSheet
import com.zenvifen.vpn.ui.sheets.ProfileSheet
import com.zenvifen.vpn.ui.sheets.UpdateSheet
import com.zenvifen.vpn.ui.widget.FoxSwitch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The phone app from its start — login screen, sign-in to home, the tabs and every Settings row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class PhoneScreensTest : AppHarness() {

    @Test
    fun emptyKeyShowsTheFieldError() {
        submitKey("")
        // An empty key is rejected on the login screen itself, with login_msg_empty in msgText.
        waitFor("the field error") { text(screen()!!.requireView(), R.id.msgText) == activity.getString(R.string.login_msg_empty) }
    }

    @Test
    fun signInStillWorksAfterLeavingForQrLoginDuringARequest() {
        // The key is submitted and the screen is left at once, before the request answers. After
        // going back, signIn submits again and must still reach home.
        submitKey(ANNA)
        view(R.id.qrLoginButton).performClick()
        waitFor("QR login") { screen() is QrLoginFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        signIn()
    }

    @Test
    fun serverListAutoCardTurnsAutoOffAndItsSwitchFollows() {
        signIn()
        val vm = viewModel()
        // The list opens only after servers exist, a ping time is set and pinging has stopped, so
        // the Auto card shows its settled state.
        waitFor("measured servers") { vm.servers.value.isNotEmpty() && vm.pingsAt.value != null && !vm.pinging.value }
        view(R.id.serverSelectorCard).performClick()
        // The server list is hosted by the parent of the current screen, so it is looked up in
        // that parent's child fragments.
        val list = sheet<ServerListBottomSheet>(screen()!!.requireParentFragment())
        waitFor("the Auto card") { list.requireView().findViewById<View>(R.id.autoCard) != null }
        val auto = list.requireView().findViewById<FoxSwitch>(R.id.autoSwitch)
        // check throws if Auto is not already on, since the test needs to see it turn off.
        check(auto.isChecked)
        list.requireView().findViewById<View>(R.id.autoCard).performClick()
        waitFor("the Auto switch off") { !auto.isChecked }
    }

    @Test
    fun signInReachesHomeAndEveryTabAndSettingsRowOpens() {
        signIn()
        waitFor("account and server card") {
            // The home screen must show 40 days for ANNA and "Auto" as the chosen server before
            // the tabs are used.
            text(view(R.id.subscriptionRow), R.id.subscriptionText) == "40 days" &&
                text(view(R.id.serverSelectorCard), R.id.serverName) == activity.getString(R.string.server_auto)
        }
        activity.findViewById<View>(R.id.tabSupport).performClick()
        waitFor("support") { screen() is SupportFragment }
        activity.findViewById<View>(R.id.tabHome).performClick()
        waitFor("home") { screen() is HomeFragment }

        val settings = openSettings()
        // Taps the row's rowRoot child when it has one, or the view itself for cards such as
        // logoutCard and profileCard. It then waits for a sheet of the given type with a view, and
        // dismissNow removes it synchronously so it does not cover the next row.
        fun <T : DialogFragment> opens(row: Int, type: Class<T>) {
            settings.requireView().requireViewById<View>(row).let { it.findViewById<View>(R.id.rowRoot) ?: it }.performClick()
            waitFor(type.simpleName) { settings.childFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
            settings.childFragmentManager.fragments.filterIsInstance(type).forEach { it.dismissNow() }
        }
        // After back, === demands the very Settings fragment the walk started from, not a new one.
        fun navigates(row: Int, type: Class<out Fragment>) {
            tapRow(row)
            waitFor(type.simpleName) { type.isInstance(screen()) }
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor("settings again") { screen() === settings }
        }
        waitFor("servers") { viewModel().servers.value.isNotEmpty() }
        opens(R.id.rowAuto, AutoSelectSheet::class.java)
        opens(R.id.rowSlots, DeviceSlotsSheet::class.java)
        opens(R.id.rowLanguage, LanguageSheet::class.java)
        opens(R.id.rowUpdate, UpdateSheet::class.java)
        opens(R.id.logoutCard, LogoutSheet::class.java)
        waitFor("profile card") { view(R.id.profileCard).isShown }
        opens(R.id.profileCard, ProfileSheet::class.java)
        waitFor("device list") { view(R.id.devicesContainer).let { it is android.view.ViewGroup && it.childCount > 0 } }
        // requireViewById finds the first deviceRow in the tree, that is, the first device in the
        // list.
        opens(R.id.deviceRow, DeviceSheet::class.java)
        navigates(R.id.rowExceptions, AppSelectionFragment::class.java)
        navigates(R.id.rowDns, DnsFragment::class.java)
        navigates(R.id.rowReport, DiagnosticsFragment::class.java)
        // Leak protection opens a plain Dialog, not a sheet, so it is found as the latest dialog
        // and checked by its title.
        tapRow(R.id.rowLeakProtection)
        waitFor("the leak protection dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text == activity.getString(R.string.st_leak_protection)
        }
    }
}

/*
 * Builds the settings screen: fixed rows get icons and texts once, link rows come from the remote
 * config, and click handlers open sheets, navigate, or launch system screens. Account, device,
 * avatar, subscription and update state flow from the activity-scoped view model and the update
 * objects into the views, through coroutines that collect only while the view is at least started.
 * Every render reads the nullable binding and returns early once the view is destroyed, because
 * onDestroyView clears it. A static flag lets other code ask for the update sheet, and a callback
 * posted after setup consumes that request.
 */
package com.zenvifen.vpn.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.databinding.FragmentSettingsBinding
import com.zenvifen.vpn.databinding.ItemDeviceBinding
import com.zenvifen.vpn.databinding.ItemSettingsLinkBinding
import com.zenvifen.vpn.databinding.ItemSettingsRowBinding
import com.zenvifen.vpn.ui.sheets.AutoSelectSheet
import com.zenvifen.vpn.ui.sheets.DeviceSheet
import com.zenvifen.vpn.ui.sheets.DeviceSlotsSheet
import com.zenvifen.vpn.ui.sheets.LanguageSheet
import com.zenvifen.vpn.ui.sheets.LogoutSheet
import com.zenvifen.vpn.ui.sheets.ProfileSheet
import com.zenvifen.vpn.ui.sheets.UpdateSheet
import com.zenvifen.vpn.ui.update.AppUpdates
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.DeviceIcons
import com.zenvifen.vpn.utils.RelativeTime
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.navigateFrom
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.SubscriptionIssue
import kotlinx.coroutines.launch

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * Scoped to the activity, so the account, devices and servers read here are the same instances
     * that other screens observe and change.
     */
    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Holds the view binding only between onViewCreated and onDestroyView; collectors and posted
     * callbacks read it as nullable, so events that arrive after the view is destroyed do nothing.
     */
    private var binding: FragmentSettingsBinding? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentSettingsBinding.bind(view)
        binding = b

        b.topBar.applySystemBarInsets(top = true)
        // The top bar's height changes once insets are applied, and each layout pass pushes the
        // scroll content and the fade strip down by that height so that content starts below the
        // bar. For example, a bar laid out from 0 to 168 px gives 168 px of top padding.
        b.topBar.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val h = bottom - top
            b.settingsScroll.setPadding(0, h, 0, 0)
            b.topFade.translationY = h.toFloat()
        }

        // Rows and links are configured before the observers start, so flow emissions update views
        // whose titles and visibility are already set.
        setupRows(b)
        setupLinks(b)
        setupListeners(b)
        observeAccount()
        observeUpdates()
        // Opens the update sheet if it was requested before this screen was shown.
        view.post { consumePendingUpdate() }

        // Re-render the device list when a child sheet changes a device icon.
        childFragmentManager.setFragmentResultListener("device_icon_changed", viewLifecycleOwner) { _, _ ->
            renderDevices(viewModel.devices.value)
        }

        // Requests an account load each time the view is created; the results arrive through the
        // flows collected in observeAccount.
        viewModel.refreshAccount(true)
    }

    override fun onResume() {
        super.onResume()
        // Values may have been changed on other screens.
        updateDnsDisplay()
        updateLanguageDisplay()
    }

    /**
     * @param sub when present the row shows a secondary line under the title.
     */
    private fun setup(
        row: ItemSettingsRowBinding,
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes sub: Int? = null,
        first: Boolean = false,
    ) {
        row.rowIcon.setImageResource(icon)
        row.rowTitle.setText(title)
        row.rowSub.isVisible = sub != null
        if (sub != null) row.rowSub.setText(sub)
        // Hiding the divider on the first row of a card keeps a line from appearing above the
        // card's top item.
        row.rowDivider.isVisible = !first
    }

    private fun setupRows(b: FragmentSettingsBinding) {
        // Only this row passes first = true, so it alone lacks a divider. Rows with no sub string
        // show a single line, and the DNS and language rows get their trailing value from stored
        // settings afterwards.
        setup(b.rowAuto, R.drawable.ic_sym_autorenew, R.string.st_auto, R.string.st_auto_sub, first = true)
        setup(b.rowExceptions, R.drawable.ic_sym_apps, R.string.st_exceptions, R.string.st_exceptions_sub)
        setup(b.rowLeakProtection, R.drawable.ic_sym_shield, R.string.st_leak_protection, R.string.st_leak_protection_sub)
        setup(b.rowSlots, R.drawable.ic_sym_smartphone, R.string.slots_title, R.string.st_slots_sub)
        setup(b.rowDns, R.drawable.ic_sym_dns, R.string.st_dns)
        setup(b.rowLanguage, R.drawable.ic_sym_language, R.string.st_language)
        setup(b.rowUpdate, R.drawable.ic_sym_system_update, R.string.st_update)
        setup(b.rowReport, R.drawable.ic_sym_description, R.string.st_report, R.string.st_report_sub)
        updateDnsDisplay()
        updateLanguageDisplay()
    }

    private fun setupLinks(b: FragmentSettingsBinding) {
        // Links whose URL is blank in the current remote config are dropped, and if all three are
        // blank the whole card is hidden.
        val cfg = RemoteConfig.current
        val links = listOf(
            R.string.st_link_privacy to cfg.privacyUrl,
            R.string.st_link_terms to cfg.termsUrl,
            R.string.st_link_bot to cfg.botUrl,
        ).filter { it.second.isNotBlank() }

        // The card is cleared first, so calling this again does not duplicate the link rows.
        b.linksCard.removeAllViews()
        b.linksCard.isVisible = links.isNotEmpty()
        links.forEachIndexed { index, (title, url) ->
            val linkBinding = ItemSettingsLinkBinding.inflate(layoutInflater, b.linksCard, false)
            // Dividers appear only between links, never above the first one.
            linkBinding.linkDivider.isVisible = index > 0
            linkBinding.linkTitle.setText(title)
            linkBinding.linkRow.setOnClickListener { v ->
                v.performLightClick()
                openUrl(url)
            }
            b.linksCard.addView(linkBinding.root)
        }
    }

    private fun setupListeners(b: FragmentSettingsBinding) {
        b.profileCard.applyPressScale()
        b.profileCard.setOnClickListener { view ->
            view.performLightClick()
            // The profile sheet opens only after the account has loaded; taps before that are
            // ignored.
            if (viewModel.account.value != null) {
                ProfileSheet().show(childFragmentManager, "profile_sheet")
            }
        }
        b.rowAuto.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            // Servers with id -1 are excluded from the check, so the auto-select sheet opens only
            // when at least one server with another id is present; otherwise a toast reports that
            // the list is empty.
            if (viewModel.servers.value.any { it.id != -1 }) {
                AutoSelectSheet().show(childFragmentManager, "auto_select_sheet")
            } else {
                toast(getString(R.string.auto_select_empty))
            }
        }
        b.rowExceptions.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            navigateFrom(R.id.navigation_settings, R.id.action_settings_to_app_selection)
        }
        b.rowLeakProtection.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            openVpnSystemSettings()
        }
        b.rowSlots.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            // The tag lookup keeps a second slots sheet from stacking on the first when the row is
            // tapped twice in quick succession.
            if (childFragmentManager.findFragmentByTag("device_slots_sheet") == null) {
                DeviceSlotsSheet().show(childFragmentManager, "device_slots_sheet")
            }
        }
        b.rowDns.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            navigateFrom(R.id.navigation_settings, R.id.action_settings_to_dns)
        }
        b.rowLanguage.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            LanguageSheet().show(childFragmentManager, "language_sheet")
        }
        b.rowUpdate.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            onUpdateRowClicked()
        }
        b.rowReport.rowRoot.setOnClickListener { view ->
            view.performLightClick()
            navigateFrom(R.id.navigation_settings, R.id.action_settings_to_diagnostics)
        }
        b.logoutCard.applyPressScale()
        b.logoutCard.setOnClickListener { view ->
            view.performLightClick()
            LogoutSheet().show(childFragmentManager, "logout_sheet")
        }
    }

    private fun observeAccount() {
        // Each collector runs in its own child coroutine so that one flow cannot block the others.
        // repeatOnLifecycle cancels them on stop and relaunches them on start, which re-renders
        // the views with the latest values.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.account.collect { renderProfile(it) } }
                launch { viewModel.devices.collect { renderDevices(it) } }
                launch { viewModel.avatar.collect { renderAvatar(it) } }
                // The slots row flags a reached device limit.
                launch {
                    viewModel.subscriptionIssue.collect { issue ->
                        val slotsFull = issue is SubscriptionIssue.DeviceLimit
                        binding?.rowSlots?.apply {
                            rowSub.setText(if (slotsFull) R.string.st_slots_sub_full else R.string.st_slots_sub)
                            rowBadge.isVisible = slotsFull
                        }
                    }
                }
            }
        }
    }

    private fun renderProfile(user: UserDto?) {
        val b = binding ?: return
        // With no account the profile card is hidden rather than left showing stale data.
        if (user == null) {
            b.profileCard.isVisible = false
            return
        }
        // A blank or whitespace-only name falls back to the app name, and the avatar letter is the
        // first character of the result in upper case; for example, " user " becomes "user" and
        // the letter "U".
        val name = user.fullName.trim().ifEmpty { getString(R.string.app_name) }
        b.profileName.text = name
        b.profileAvatar.text = name.take(1).uppercase()

        val plan = getString(
            if (user.isPremium) R.string.account_plan_premium else R.string.account_plan_standard
        )
        val until = AccountFormat.expiryDate(user.expiryDate)
        // An expired subscription takes priority over any date: when the account has day
        // information and the subscription is inactive, the plan line reads "expired". Otherwise a
        // formatted expiry date gives the "until" form, and with no date only the plan name
        // remains.
        b.profilePlan.text = when {
            AccountFormat.hasDaysInfo(user) && !user.isSubscriptionActive -> getString(R.string.st_plan_expired)
            until != null -> getString(R.string.st_plan_until, plan, until)
            else -> plan
        }
        b.profileDevices.text = getString(R.string.st_devices_count, user.deviceCount, user.deviceLimit)
        // revealCard animates only the first time the card becomes visible, so later account
        // updates just change the text.
        b.profileCard.revealCard()
    }

    private fun renderDevices(devices: List<DeviceDto>) {
        val b = binding ?: return
        val ctx = context ?: return
        // Rows are rebuilt from scratch on every emission and whenever a child sheet reports an
        // icon change; an empty list hides the card.
        b.devicesContainer.removeAllViews()
        if (devices.isEmpty()) {
            b.devicesCard.isVisible = false
            return
        }
        val thisDeviceId = viewModel.apiService.getDeviceId()
        devices.forEachIndexed { index, device ->
            val row = ItemDeviceBinding.inflate(layoutInflater, b.devicesContainer, false)
            // The current device is found by comparing its app UUID with the stored device id; a
            // null UUID never matches.
            val isThis = device.appDeviceUuid != null && device.appDeviceUuid == thisDeviceId
            val online = RelativeTime.isOnline(device.lastHandshakeAt)
            val lastSeen = RelativeTime.parse(device.lastHandshakeAt)

            row.deviceDivider.isVisible = index > 0
            row.deviceIcon.setImageResource(DeviceIcons.get(ctx, device).icon)
            // A blank device name falls back to the device model, or to an empty string if no
            // model is known.
            row.deviceName.text = device.name.ifBlank { device.deviceModel ?: "" }

            val statusText = when {
                // Online now - the green dot below carries the "live" signal.
                online -> getString(R.string.st_device_online)
                // Last handshake as relative time.
                lastSeen != null -> RelativeTime.format(ctx, lastSeen)
                // No handshake ever.
                else -> getString(R.string.st_device_never)
            }
            // Online devices get the online text color and all others a muted color; this is set
            // before the text, so it applies to the whole status.
            row.deviceStatus.setTextColor(
                ContextCompat.getColor(ctx, if (online) R.color.color_online_text else R.color.color_muted),
            )
            row.deviceStatus.text = if (isThis) {
                // For this device, a space and a tail string are appended with their own muted
                // color span, while the status part keeps the row color set above.
                SpannableStringBuilder(statusText).apply {
                    append(
                        " " + getString(R.string.st_device_this_tail),
                        ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.color_muted)),
                        0,
                    )
                }
            } else {
                statusText
            }

            // The dot's tint carries the online or offline signal in addition to the status text.
            val dotColor = if (online) R.color.color_online_dot else R.color.color_offline_dot
            row.deviceDot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, dotColor))

            row.deviceRow.setOnClickListener { v ->
                v.performLightClick()
                // The device sheet receives only the device id.
                DeviceSheet.newInstance(device.id).show(childFragmentManager, "device_sheet")
            }

            b.devicesContainer.addView(row.root)
        }
        b.devicesCard.revealCard()
    }

    /**
     * Shows the avatar image when there is one - otherwise leaves the
     * fallback initial (rendered by [renderProfile]) in place.
     */
    private fun renderAvatar(bitmap: Bitmap?) {
        val b = binding ?: return
        b.profileAvatarImage.isVisible = bitmap != null
        if (bitmap != null) {
            b.profileAvatarImage.setImageBitmap(bitmap)
        }
    }

    /** Fades a previously hidden card in. */
    private fun View.revealCard() {
        // Views that are already visible return early, so repeated renders do not replay the fade.
        // Only the change from hidden to visible fades in and slides the view 8 px down into place
        // over 220 ms.
        if (isVisible) return
        alpha = 0f
        translationY = -8f
        isVisible = true
        animate().alpha(1f).translationY(0f).setDuration(220).start()
    }

    private fun updateLanguageDisplay() {
        // Only a first locale whose language is "ru" shows the Russian label; every other locale,
        // or none, shows English.
        val isRu = resources.configuration.locales.get(0)?.language == "ru"
        val lang = if (isRu) "Русский" else "English"
        showValue(binding?.rowLanguage ?: return, lang)
    }

    private fun updateDnsDisplay() {
        // Stored provider keys map to display names. The custom key shows the user's own address,
        // or a generic label when that address is blank, and unknown or missing keys show the
        // default label.
        val provider = viewModel.apiService.getDnsProvider()
        val name = when (provider) {
            "YANDEX" -> "Yandex"
            "ADGUARD" -> "AdGuard"
            "QUAD9" -> "Quad9"
            "CLOUDFLARE" -> "Cloudflare"
            "CUSTOM" -> viewModel.apiService.getCustomDns().ifBlank { getString(R.string.dns_custom) }
            "GOOGLE" -> "Google"
            else -> getString(R.string.dns_default)
        }
        showValue(binding?.rowDns ?: return, name)
    }

    /**
     * A blank value hides the value view, so the row reserves no space for it.
     */
    private fun showValue(row: ItemSettingsRowBinding, value: String) {
        row.rowValue.text = value
        row.rowValue.isVisible = value.isNotBlank()
    }

    /**
     * If parsing fails or no activity can open the URL, the URL itself is shown in a toast so the
     * user can still see it.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(url)
        }
    }

    private fun observeUpdates() {
        val b = binding ?: return
        val row = b.rowUpdate ?: return
        // The installed version's second component is shown as the row value before any update
        // check finishes.
        showValue(row, AppUpdates.installedVersion(requireContext()).second)

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The sub line needs both the flag and a known update, while the badge follows the
                // flag alone. The text is set whenever an update object exists, even when the line
                // stays hidden.
                UpdateBadgeState.hasPendingUpdate.collect { available ->
                    val update = AppUpdates.available
                    row.rowSub.isVisible = available && update != null
                    row.rowBadge.isVisible = available
                    if (update != null) {
                        row.rowSub.text = getString(R.string.st_update_available, update.versionName)
                    }
                }
            }
        }
        // A silent check runs on every view creation, and its result reaches the row through the
        // badge flow collected above.
        AppUpdates.checkSilently(requireContext())
    }

    private fun onUpdateRowClicked() {
        // Builds without self-updates open the store page, and the update sheet is never shown.
        if (!Store.selfUpdates) {
            // No self-updates: open the store page instead of the update sheet.
            Store.openStorePage(requireContext())
            return
        }
        // When no update is known yet, an interactive check starts before the sheet opens.
        if (AppUpdates.available == null) {
            // Nothing known yet: start a check before the sheet opens.
            AppUpdates.checkInteractive(requireContext())
        }
        // The tag lookup keeps repeated taps or a pending request from stacking a second update
        // sheet.
        if (childFragmentManager.findFragmentByTag("update_sheet") == null) {
            UpdateSheet.newInstance().show(childFragmentManager, "update_sheet")
        }
    }

    private fun openVpnSystemSettings() {
        val ctx = context ?: return
        // The system VPN screen opens only after the user confirms the explanatory dialog, and
        // devices without that screen get a toast instead.
        FoxDialog.with(ctx)
            .title(R.string.st_leak_protection)
            .message(R.string.st_leak_protection_hint)
            .primary(R.string.st_leak_protection_open) {
                try {
                    startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (e: Exception) {
                    toast(getString(R.string.st_leak_protection_unavailable))
                }
            }
            .secondary(R.string.st_cancel)
            .show()
    }

    private fun toast(msg: String) {
        // A message is dropped if the fragment is no longer attached to a context.
        context?.let { FoxToast.show(it, msg) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes every later render and posted callback return early instead
        // of touching destroyed views.
        binding = null
    }

    /**
     * Being static, the flag is shared by all instances of this fragment and is reset only by
     * consumePendingUpdate.
     */
    companion object {
        /**
         * When set, the update sheet is opened once this screen is shown -
         * see [consumePendingUpdate].
         */
        @JvmStatic
        var pendingOpenUpdate: Boolean = false
    }

    /**
     * If the update sheet was requested before this screen was shown,
     * opens it now. No-op otherwise.
     */
    fun consumePendingUpdate() {
        // The request is acted on only while a view exists; otherwise the flag stays set for a
        // later call. It is cleared before the sheet opens, so a second call in the meantime does
        // not open the sheet again.
        if (pendingOpenUpdate && binding != null) {
            pendingOpenUpdate = false
            onUpdateRowClicked()
        }
    }
}

/*
 * Shows one device's details in a bottom sheet, driven by the view model's device list: each
 * emission looks up the device by the id argument and re-renders, and the sheet dismisses itself
 * when the id is gone. From the rendered view the user can pick a locally stored avatar icon from
 * a grid, rename the device inline (the edit button shows only for this phone's own entry), log
 * out here, or revoke another device after a confirmation dialog. The binding exists only between
 * onCreateSheetContent and onDestroyView, so each method reads it into a local first and returns
 * early when it is null. Create the sheet through newInstance so the id argument is present.
 */
package com.zenvifen.vpn.ui.sheets

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.databinding.ItemIconOptionBinding
import com.zenvifen.vpn.databinding.SheetDeviceBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.DeviceIcons
import com.zenvifen.vpn.utils.RelativeTime
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Bottom sheet with the details of one registered device. Fed by
 * [MainViewModel.devices], so it re-renders whenever the list changes.
 */
class DeviceSheet : FoxBottomSheet() {

    /**
     * Null outside the view's lifetime; late callbacks that find it null do nothing.
     */
    private var binding: SheetDeviceBinding? = null

    /** Inline-rename mode. */
    private var editing = false

    private val viewModel: MainViewModel by activityViewModels()
    /**
     * Read on every access; requireArguments throws when no arguments were set, so the sheet must
     * be built with newInstance.
     */
    private val deviceId get() = requireArguments().getInt(ARG_ID)

    override fun onCreateSheetContent(
        inflater: LayoutInflater,
        body: LinearLayout,
        savedInstanceState: Bundle?,
    ) {
        // Passing true attaches the inflated layout straight into the sheet body.
        binding = SheetDeviceBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(top = true, bottom = true)
        b.deviceAvatar.applyPressScale(0.94f)
        // Tap the device glyph → open/close the palette below it.
        b.deviceAvatar.setOnClickListener {
            it.performLightClick()
            toggleIconGrid()
        }
        b.deviceEdit.applyPressScale(0.90f)
        b.deviceEdit.setOnClickListener {
            it.performLightClick()
            setEditing(true)
        }
        b.deviceEditCancel.setOnClickListener {
            it.performLightClick()
            setEditing(false)
        }
        b.deviceEditSave.setOnClickListener {
            it.performLightClick()
            commitRename()
        }
        // Save is enabled only for at least two trimmed characters; commitRename also enforces the
        // upper bound of 20.
        b.deviceNameInput.doAfterTextChanged { s ->
            b.deviceEditSave.isEnabled = s.toString().trim().length >= 2
        }
        // Returns true for every editor action, consuming it, but only Done triggers a save.
        b.deviceNameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) commitRename()
            true
        }
        // Re-renders whenever the device list changes; the sheet closes
        // itself if the device disappears from the list.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts when it returns
            // there, so render runs again on each restart.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.devices.collect { devices ->
                    val device = devices.firstOrNull { it.id == deviceId }
                        ?: run { dismiss(); return@collect }
                    render(device)
                }
            }
        }
    }

    /**
     * Both values must match and the uuid must be non-null, so a device without an app uuid is
     * never treated as this one.
     */
    private fun isThisDevice(d: DeviceDto): Boolean =
        d.appDeviceUuid != null && d.appDeviceUuid == viewModel.apiService.deviceId

    private fun render(d: DeviceDto) {
        val b = binding ?: return
        val ctx = requireContext()
        val mine = isThisDevice(d)
        // Fallback order is a non-blank name, then the model, then a placeholder; e.g. a name of "
        // " with model "Pixel 7" shows "Pixel 7".
        val name = d.name?.takeIf { it.isNotBlank() } ?: d.deviceModel ?: getString(R.string.value_unknown)
        b.deviceAvatarIcon.setImageResource(DeviceIcons.get(ctx, d).icon)
        b.deviceTitle.text = name
        b.deviceEdit.isVisible = mine
        b.deviceThisChip.isVisible = mine

        val online = RelativeTime.isOnline(d.lastHandshakeAt)
        val seen = RelativeTime.parse(d.lastHandshakeAt)
        // Online wins; otherwise a parsable handshake time gives relative text; otherwise the
        // never-connected string.
        b.deviceStatus.text = when {
            online -> getString(R.string.st_device_online)
            seen != null -> RelativeTime.format(ctx, seen)
            else -> getString(R.string.st_device_never)
        }
        b.deviceStatus.setTextColor(
            ContextCompat.getColor(ctx, if (online) R.color.color_online_text else R.color.color_muted),
        )
        b.deviceDot.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, if (online) R.color.color_online_dot else R.color.color_offline_dot),
        )

        // Detail rows.
        b.deviceRows.removeAllViews()
        // The rows are cleared just above because render runs on every emission; without that,
        // rows would pile up on each update.
        b.deviceRows.addDetailRow(getString(R.string.device_model), d.deviceModel)
        b.deviceRows.addDetailRow(getString(R.string.device_server), d.serverName)
        b.deviceRows.addDetailRow(getString(R.string.device_internal_ip), d.internalIp)
        b.deviceRows.addDetailRow(
            getString(R.string.device_added), AccountFormat.expiryDate(d.createdAt),
        )
        // The last-seen row appears only when offline with a known time, since online devices
        // already say so in the status line.
        if (!online && seen != null) {
            b.deviceRows.addDetailRow(getString(R.string.device_last_seen), RelativeTime.format(ctx, seen))
        }
        // Hides the whole block when no row was added.
        b.deviceRows.isVisible = b.deviceRows.childCount > 0

        // Usage line — the account's shared slot pool.
        viewModel.account.value?.let {
            // When the account is not loaded yet, the slot text keeps whatever it showed before.
            b.deviceSlots.text = getString(R.string.st_device_slots_value, it.deviceCount, it.deviceLimit)
        }

        // The listener is replaced on each render so it captures the latest device; the own device
        // gets logout, others get delete with confirmation.
        if (mine) {
            b.deviceActionIcon.setImageResource(R.drawable.ic_sym_logout)
            b.deviceActionText.setText(R.string.st_device_logout_here)
            b.deviceAction.setOnClickListener {
                it.performLightClick()
                // Shown on the parent manager before dismissing, so the logout sheet is not tied
                // to this sheet's lifetime.
                LogoutSheet().show(parentFragmentManager, "logout_sheet")
                dismiss()
            }
        } else {
            b.deviceActionIcon.setImageResource(R.drawable.ic_sym_delete)
            b.deviceActionText.setText(R.string.st_device_delete)
            b.deviceAction.setOnClickListener {
                it.performLightClick()
                confirmDelete(d)
            }
        }

        // Keep an open palette in sync when the device re-renders.
        if (b.iconGrid.isVisible) buildIconGrid(d)
    }

    // ── Icon picker (local-only avatar) ────────────────────────────

    private fun toggleIconGrid() {
        val b = binding ?: return
        // Uses the current list value rather than a cached device, and does nothing if the id is
        // missing.
        val device = viewModel.devices.value.firstOrNull { it.id == deviceId } ?: return
        if (b.iconGrid.isVisible) {
            b.iconGrid.isVisible = false
        } else {
            buildIconGrid(device)
            // Starts transparent and 8 dp lower, then fades in and slides up over 220 ms.
            b.iconGrid.alpha = 0f
            b.iconGrid.translationY = 8f * resources.displayMetrics.density
            b.iconGrid.isVisible = true
            b.iconGrid.animate().alpha(1f).translationY(0f).setDuration(220).start()
        }
    }

    /**
     * Builds one cell per DeviceIcons.Kind, giving the kind that DeviceIcons.get returns for this
     * device the avatar tint and the selected state, and muting the others.
     */
    private fun buildIconGrid(device: DeviceDto) {
        val b = binding ?: return
        val ctx = requireContext()
        val selected = DeviceIcons.get(ctx, device)
        b.iconGrid.removeAllViews()
        for (kind in DeviceIcons.Kind.values()) {
            val cell = ItemIconOptionBinding
                .inflate(layoutInflater, b.iconGrid, false)
            val isSelected = kind == selected
            cell.root.isSelected = isSelected
            cell.optionIcon.setImageResource(kind.icon)
            cell.optionIcon.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    ctx,
                    if (isSelected) R.color.color_device_avatar_icon else R.color.color_muted_strong,
                ),
            )
            cell.optionLabel.setText(kind.label)
            cell.root.applyPressScale(0.96f)
            // The delayed hide reads binding afresh, so if the view is destroyed within the 150 ms
            // it touches nothing.
            cell.root.setOnClickListener {
                it.performLightClick()
                // The icon is saved before render, so render's DeviceIcons.get lookup already
                // returns the new kind; render uses the device captured when the grid was built.
                DeviceIcons.set(ctx, device.id, kind)
                render(device) // repaints the avatar + rows and re-syncs the grid
                // Tell the parent that the icon changed.
                parentFragmentManager.setFragmentResult(RESULT_ICON_CHANGED, bundleOf())
                // One-shot: close after this pick (grid rebuild happens above
                // while still visible; then hide) — re-open for another choice.
                b.root.postDelayed({ binding?.iconGrid?.isVisible = false }, 150L)
            }
            b.iconGrid.addView(cell.root)
        }
    }

    // ── Inline rename ──────────────────────────────────────────────

    private fun setEditing(on: Boolean) {
        val b = binding ?: return
        editing = on
        b.deviceView.isVisible = !on
        b.deviceEditor.isVisible = on
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        if (on) {
            // Prefills with the shown title, which may be the model or placeholder fallback.
            b.deviceNameInput.setText(b.deviceTitle.text)
            b.deviceNameInput.setSelection(b.deviceNameInput.text?.length ?: 0)
            b.deviceNameInput.requestFocus()
            imm?.showSoftInput(b.deviceNameInput, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // Only the keyboard is hidden; the input text is left as is and replaced on the next
            // entry.
            imm?.hideSoftInputFromWindow(b.deviceNameInput.windowToken, 0)
        }
    }

    private fun commitRename() {
        val b = binding ?: return
        // Null text becomes an empty string, which then fails the length check.
        val v = b.deviceNameInput.text?.toString()?.trim().orEmpty()
        // Accepts 2 to 20 characters inclusive after trimming; e.g. "  A  " trims to one
        // character, so a toast is shown and no request is sent.
        if (v.length !in 2..20) {
            FoxToast.show(requireContext(), R.string.rename_length_error)
            return
        }
        // Disabled while the request runs to block double submits; it is re-enabled only on
        // failure, since success closes the editor.
        b.deviceEditSave.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val result = viewModel.renameDevice(v)
            // The fragment may have been detached during the suspension; the check keeps
            // requireContext and setEditing from running then.
            if (!isAdded) return@launch
            if (result.isSuccess) {
                setEditing(false)
                viewModel.refreshAccount(true)
            }
            result.exceptionOrNull()?.let {
                b.deviceEditSave.isEnabled = true
                FoxToast.show(requireContext(), it.message ?: getString(R.string.vpn_status_error))
            }
        }
    }

    private fun confirmDelete(d: DeviceDto) {
        // The confirm action launches the revoke on the activity's scope, so the request and its
        // toast go through even if this sheet closes first.
        FoxDialog.with(requireContext())
            .style(FoxDialog.Style.CONFIRM)
            .title(R.string.st_delete_title)
            .message(R.string.st_delete_message)
            .secondary(R.string.st_cancel)
            .primary(getString(R.string.st_delete_confirm), true) {
                // Launched on the activity's scope, which outlives this sheet.
                val host = activity ?: return@primary
                host.lifecycleScope.launch {
                    val ok = viewModel.revokeDevice(d.id)
                    FoxToast.show(
                        host,
                        if (ok) R.string.device_revoke_done else R.string.device_revoke_failed,
                    )
                    // Dismisses only on success and only while still attached; a successful revoke
                    // that drops the device from the list also closes the sheet via the collector.
                    if (ok && isAdded) this@DeviceSheet.dismiss()
                }
            }
            .show()
    }

    override fun onDestroyView() {
        // Cleared before the super call so no handler reaches views of a destroyed view.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "device_sheet"
        private const val ARG_ID = "device_id"

        /** Fired on the parent fragment manager after a palette pick
         * (the icon is already saved by then). */
        const val RESULT_ICON_CHANGED = "device_icon_changed"

        /**
         * Stores the id under ARG_ID, which deviceId reads back.
         */
        fun newInstance(deviceId: Int) = DeviceSheet().apply {
            arguments = bundleOf(ARG_ID to deviceId)
        }
    }
}

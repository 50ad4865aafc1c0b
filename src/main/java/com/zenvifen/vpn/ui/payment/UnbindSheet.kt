package com.zenvifen.vpn.ui.payment

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.databinding.ItemUnbindDeviceBinding
import com.zenvifen.vpn.databinding.SheetUnbindBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.DeviceIcons
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Bottom sheet for freeing device slots: lists the devices, each with an unbind control.
 * The label and the "Done" button follow the live active-device count.
 */
class UnbindSheet : FoxBottomSheet() {

    private val viewModel by activityViewModels<MainViewModel>()

    /** The allotted device count — read from the arguments so recreation retains it. */
    private val target: Int get() = requireArguments().getInt(ARG_TARGET)

    private var binding: SheetUnbindBinding? = null

    /** Devices with an in-flight unbind request — their row shows a spinner instead of the button. */
    private val busy = mutableSetOf<Int>()

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        binding = SheetUnbindBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return

        // Pad the content for the system bars.
        b.sheetContent.applySystemBarInsets(top = true)
        b.unbindDone.applyPressScale()
        b.unbindDone.setOnClickListener {
            // Honor the current state — never close while too many devices are active.
            val active = viewModel.devices.value.count { it.isActive }
            // Checked again at click time because the list may have changed since the last render.
            if (active > target) return@setOnClickListener
            performLightClick(it)
            (parentFragment as? Host)?.onUnbindDone()
            dismiss()
        }

        // Re-check counts immediately on open.
        viewModel.refreshAccount(force = true)

        // Repaint on every device-list change while the sheet is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts when the sheet is visible again,
            // repainting with the latest list.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.devices.collect { render(it) }
            }
        }
    }

    private fun render(devices: List<DeviceDto>) {
        val b = binding ?: return
        val context = requireContext()
        val limit = resources.getQuantityString(R.plurals.pay_devices_count, target, target)
        val active = devices.count { it.isActive }
        b.unbindLabel.text = getString(R.string.unbind_label, limit, active)

        // Rows are rebuilt on every render, so the row visibility and click listeners always match
        // the current busy set.
        b.unbindList.removeAllViews()
        val selfUuid = viewModel.apiService.getDeviceId()
        devices.forEachIndexed { index, device ->
            val row = ItemUnbindDeviceBinding.inflate(layoutInflater, b.unbindList, false)
            // A device with no UUID never counts as this device, even if getDeviceId returns null.
            val isSelf = device.appDeviceUuid != null && device.appDeviceUuid == selfUuid
            row.unbindDivider.visibility = if (index > 0) View.VISIBLE else View.GONE
            row.unbindIcon.setImageResource(DeviceIcons.get(context, device).icon)
            row.unbindName.text = device.name
            // The current device gets a marker instead of an unbind button.
            row.unbindThis.visibility = if (isSelf) View.VISIBLE else View.GONE
            // While a request for this row is in flight, swap the button for a spinner.
            val inFlight = device.id in busy
            row.unbindAction.visibility = if (isSelf || inFlight) View.GONE else View.VISIBLE
            row.unbindProgress.visibility = if (inFlight) View.VISIBLE else View.GONE
            row.unbindProgress.color = ContextCompat.getColor(context, R.color.color_danger)
            row.unbindAction.applyPressScale(0.95f)
            row.unbindAction.setOnClickListener {
                performLightClick(it)
                unbind(device)
            }
            b.unbindList.addView(row.root)
        }

        // "Done" is only enabled once the active devices fit within the target;
        // when locked the fill dims to surface so the disabled state reads at a glance.
        val unlocked = active <= target
        b.unbindDone.background = GradientDrawable().apply {
            // 18dp converted to pixels; at density 2.0 this gives a 36px radius.
            cornerRadius = 18f * resources.displayMetrics.density
            setColor(
                ContextCompat.getColor(
                    context,
                    if (unlocked) R.color.color_button_light else R.color.color_surface_light
                )
            )
        }
        b.unbindDone.setTextColor(
            ContextCompat.getColor(
                context,
                if (unlocked) R.color.color_on_button_light else R.color.color_disabled_strong
            )
        )
        b.unbindDone.isEnabled = unlocked
    }

    private fun unbind(device: DeviceDto) {
        // add returns false when this device already has a request in flight, so repeated taps
        // never send a second revoke.
        if (!busy.add(device.id)) return
        // Repaint right away so the row swaps its button for a spinner before the request starts.
        render(viewModel.devices.value)
        // Resolved before the request suspends, so the failure toast uses the activity held at tap
        // time.
        val act = requireActivity()
        viewLifecycleOwner.lifecycleScope.launch {
            val revoked = viewModel.revokeDevice(device.id)
            // Cleared before repainting on both success and failure, so the row gets its button
            // back if the revoke failed.
            busy.remove(device.id)
            if (!revoked) {
                FoxToast.show(act, R.string.device_revoke_failed)
            }
            // A failed revoke leaves the list unchanged, so nothing triggers a repaint except this
            // call.
            render(viewModel.devices.value)
        }
    }

    override fun onDestroyView() {
        // Cleared before super so that late renders and clicks see null and return early.
        binding = null
        super.onDestroyView()
    }

    /** Notified when the user confirms with "Done". */
    interface Host {
        fun onUnbindDone()
    }

    companion object {
        const val TAG = "unbind_sheet"
        private const val ARG_TARGET = "target"

        fun newInstance(targetDevices: Int): UnbindSheet =
            UnbindSheet().apply { arguments = bundleOf(ARG_TARGET to targetDevices) }
    }
}

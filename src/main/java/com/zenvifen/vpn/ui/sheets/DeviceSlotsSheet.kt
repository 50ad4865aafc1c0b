/*
 * Shows the device slots bound to the subscription in a bottom sheet and lets the user free any
 * device other than the current one. onViewCreated asks the view model to load the slots, then
 * combines five flows into a State that render turns into a usage bar, status views and one
 * rebuilt row per device. Freeing takes two taps: the X marks a slot in confirming, and a 4-second
 * job clears it again; the confirm button then calls free, which marks working and waits for the
 * view model. Render is the only reader of working and confirming, so each change to them is
 * followed by rerender, which redraws from the cached last state.
 */
package com.zenvifen.vpn.ui.sheets

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.HwidSlotDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.databinding.ItemDeviceSlotBinding
import com.zenvifen.vpn.databinding.SheetDeviceSlotsBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.SubscriptionIssue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class DeviceSlotsSheet : FoxBottomSheet() {

    private val viewModel: MainViewModel by activityViewModels()
    private var binding: SheetDeviceSlotsBinding? = null
    /**
     * Latest combined State, kept so that local changes to confirming or working can be redrawn
     * without waiting for a new flow emission.
     */
    private var last: State? = null
    /**
     * hwid of the slot whose free call is in flight; while it is non-null, every row's X button is
     * disabled.
     */
    private var working: String? = null
    /**
     * hwid of the one slot waiting for its second tap; a tap on another slot's X replaces it.
     */
    private var confirming: String? = null
    private var confirmReset: Job? = null
    /**
     * Set once on open; when true, the sheet closes itself as soon as a usable server appears.
     */
    private var openedEmpty = false

    override fun onCreateSheetContent(
        inflater: LayoutInflater,
        body: LinearLayout,
        savedInstanceState: Bundle?
    ) {
        binding = SheetDeviceSlotsBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return

        b.sheetContent.applySystemBarInsets(bottom = true)

        b.slotsDone.applyPressScale()
        b.slotsDone.setOnClickListener {
            it.performLightClick()
            dismiss()
        }
        b.slotsRetry.applyPressScale(0.95f)
        b.slotsRetry.setOnClickListener {
            it.performLightClick()
            viewModel.loadHwidSlots()
        }

        // True when no server has an id other than -1, which includes an empty list, because all
        // is true on an empty list.
        openedEmpty = viewModel.servers.value.all { it.id == -1 }
        viewModel.loadHwidSlots()

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so render never touches views
            // while the sheet is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Any of the five flows emitting builds a fresh State; full holds when the
                // subscription issue is DeviceLimit or the server marks the slots as full.
                combine(
                    viewModel.hwidSlots,
                    viewModel.subscriptionIssue,
                    viewModel.slotsLoading,
                    viewModel.slotsFailed,
                    viewModel.servers
                ) { slots, issue, loading, failed, servers ->
                    State(
                        slots = slots,
                        full = (issue is SubscriptionIssue.DeviceLimit) || slots?.full == true,
                        loading = loading,
                        failed = failed,
                        hasServers = servers.any { it.id != -1 }
                    )
                }.collect { state ->
                    // Opened without servers and servers have appeared since: close the sheet.
                    if (state.hasServers && openedEmpty) {
                        dismiss()
                        return@collect
                    }
                    render(state)
                }
            }
        }
    }

    /**
     * Rebuilds the whole sheet from state plus the local working and confirming fields, so
     * repeated calls are fine.
     */
    private fun render(state: State) {
        last = state
        val b = binding ?: return
        val ctx = requireContext()
        val slots = state.slots
        val list = slots?.devices.orEmpty()

        b.slotsTitle.setText(
            if (state.full) R.string.slots_full_title else R.string.slots_title
        )

        // Plain determinate bar, accent fill, warning colour once the limit is hit.
        b.slotsUsage.isVisible = slots != null && slots.limit > 0
        if (slots != null && slots.limit > 0) {
            val used = list.size
            b.slotsUsed.text = getString(R.string.slots_used, used, slots.limit)
            // Clamped so that more devices than the limit shows 0 free places instead of a
            // negative count.
            val free = (slots.limit - used).coerceAtLeast(0)
            b.slotsFree.isVisible = !state.full
            b.slotsFree.text = getString(
                R.string.slots_free_count,
                resources.getQuantityString(R.plurals.slots_places, free, free)
            )
            // Integer percent: 1 of 5 gives 20, 0 of 5 gives 0 but is raised to 4 so a sliver
            // stays visible, and 7 of 5 gives 140, which is capped at 100.
            b.slotsBar.progress = (used * 100 / slots.limit).coerceIn(4, 100)
            b.slotsBar.progressTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    ctx,
                    if (state.full) R.color.color_warning else R.color.location_accent
                )
            )
        }

        b.slotsCallout.isVisible = state.full
        b.slotsScroll.isVisible = list.isNotEmpty()
        b.slotsPlaceholder.isVisible = list.isEmpty()
        // Retry is offered only when there is no data, the last load failed and no load is
        // running; otherwise missing data shows the spinner.
        val retry = slots == null && state.failed && !state.loading
        b.slotsSpinner.isVisible = slots == null && !retry
        b.slotsMessage.isVisible = slots != null || retry
        b.slotsRetry.isVisible = retry
        b.slotsMessage.setText(
            if (retry) R.string.slots_load_failed else R.string.slots_empty
        )

        // Rows are inflated again on every render, and each click listener captures its own slot.
        b.slotsList.removeAllViews()
        list.forEachIndexed { index, slot ->
            val row = ItemDeviceSlotBinding.inflate(layoutInflater, b.slotsList, false)
            row.slotDivider.isVisible = index > 0
            row.slotIcon.setImageResource(icon(slot))
            row.slotIcon.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    ctx,
                    if (slot.current) R.color.location_accent else R.color.color_icon
                )
            )
            row.slotName.text = slot.name.ifBlank { getString(R.string.slots_device) }
            val platform = listOf(slot.app, slot.os)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            row.slotApp.isVisible = platform.isNotEmpty()
            row.slotApp.text = platform
            val added = added(slot.createdAt)
            row.slotDate.isVisible = slot.current || added != null
            if (slot.current) {
                row.slotDate.setText(R.string.unbind_this_device_title)
                row.slotDate.setTextColor(
                    ContextCompat.getColor(ctx, R.color.location_accent)
                )
            } else {
                row.slotDate.text = added?.let { getString(R.string.slots_added, it) }
            }
            // Only other devices can be freed; the X asks for a second tap on the
            // confirm button before the device is actually freed.
            val loadingThis = working == slot.hwid
            // At most one of X, confirm and progress shows per row; the current device gets none
            // of them.
            val askingThis = confirming == slot.hwid
            row.slotFree.isVisible = !slot.current && !loadingThis && !askingThis
            row.slotConfirm.isVisible = !slot.current && !loadingThis && askingThis
            row.slotProgress.isVisible = loadingThis
            row.slotProgress.color =
                ContextCompat.getColor(ctx, R.color.color_danger)
            row.slotFree.isEnabled = working == null
            row.slotFree.contentDescription = getString(
                R.string.slots_free_named,
                row.slotName.text
            )
            row.slotFree.applyPressScale(0.92f)
            row.slotConfirm.applyPressScale(0.95f)
            row.slotFree.setOnClickListener {
                it.performLightClick()
                // Starts the confirm window and restarts the 4-second reset, cancelling the timer
                // of any slot asked before.
                confirming = slot.hwid
                confirmReset?.cancel()
                confirmReset = viewLifecycleOwner.lifecycleScope.launch {
                    delay(4_000)
                    // Clears only if the user has not moved on to another slot or to free in the
                    // meantime.
                    if (confirming == slot.hwid) {
                        confirming = null
                        rerender()
                    }
                }
                rerender()
            }
            row.slotConfirm.setOnClickListener {
                it.performLightClick()
                free(slot)
            }
            b.slotsList.addView(row.root)
        }

        // Cap the scroller at 46% of the screen height and let the rest scroll.
        val itemPx = 76 * resources.displayMetrics.density
        val maxPx = (resources.displayMetrics.heightPixels * 0.46f).toInt()
        b.slotsScroll.updateLayoutParams {
            height = if (list.size * itemPx > maxPx) maxPx
            else android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private fun rerender() {
        // Does nothing until the first State has arrived.
        last?.let { render(it) }
    }

    /**
     * Leaves confirm mode, marks the slot as working and redraws before the suspend call, so a
     * spinner replaces the buttons at once.
     */
    private fun free(slot: HwidSlotDto) {
        confirming = null
        confirmReset?.cancel()
        working = slot.hwid
        rerender()
        // The activity is taken before suspending and is used for the toast text and display.
        val act = requireActivity()
        viewLifecycleOwner.lifecycleScope.launch {
            // The Boolean result only decides which toast is shown; the list itself is refreshed
            // through the collected flows.
            val ok = viewModel.freeHwidSlot(slot)
            working = null
            FoxToast.show(
                act,
                if (ok) act.getString(R.string.slots_freed, slot.name)
                else act.getString(R.string.slots_free_failed)
            )
            // Redraws only while the view binding still exists.
            if (binding != null) rerender()
        }
    }

    private data class State(
        val slots: HwidSlotsDto?,
        val full: Boolean,
        val loading: Boolean,
        val failed: Boolean,
        val hasServers: Boolean
    )

    /**
     * Dropping the binding makes render and the other binding checks return early once the view is
     * gone.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "device_slots_sheet"

        /** Picks a device icon from keywords in the slot's name and OS. */
        fun icon(slot: HwidSlotDto): Int {
            val p = "${slot.name} ${slot.os}".lowercase()
            return when {
                "tv" in p -> R.drawable.ic_sym_live_tv
                "ipad" in p ||
                    "tab" in p -> R.drawable.ic_sym_tablet
                "mac" in p ||
                    "windows" in p ||
                    "linux" in p ||
                    "laptop" in p -> R.drawable.ic_sym_laptop_chromebook
                else -> R.drawable.ic_sym_smartphone
            }
        }

        /** "24 May" / "24 May 2024" from an ISO-8601 timestamp; null on a blank or bad date. */
        fun added(iso: String, locale: Locale = Locale.getDefault()): String? {
            if (iso.isBlank()) return null
            val date = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX"
            ).firstNotNullOfOrNull {
                runCatching {
                    SimpleDateFormat(it, Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .parse(iso)
                }.getOrNull()
            } ?: return null
            val cal = Calendar.getInstance().apply { time = date }
            val thisYear = Calendar.getInstance().get(Calendar.YEAR)
            val pattern = if (cal.get(Calendar.YEAR) == thisYear) "d MMM" else "d MMM yyyy"
            return SimpleDateFormat(pattern, locale).format(date)
        }
    }
}

/*
 * Builds a checklist of every auto-select server candidate so the user can exclude some from
 * automatic selection. On open, each row's check state comes from the stored disabled-id set and
 * is tracked in the enabled map. Save writes the unchecked ids back through the view model, shows
 * a toast and closes. Cancel closes without writing. Sheet height depends on candidate count, and
 * onViewCreated switches to wrap-content sizing for short lists.
 */
package com.zenvifen.vpn.ui.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.SheetAutoSelectBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel

class AutoSelectSheet : FoxBottomSheet() {

    private var b: SheetAutoSelectBinding? = null
    private val vm: MainViewModel by activityViewModels()
    /**
     * Maps server id to checked state. It is rebuilt from the stored set each time the view is
     * created.
     */
    private val enabled = mutableMapOf<Int, Boolean>()
    override val fullHeightTop: Int?
        get() = if (vm.autoCandidates(showAll = true).size > 8) (resources.displayMetrics.heightPixels * 0.10f).toInt() else null

    override fun onCreateSheetContent(
        inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?,
    ) { b = SheetAutoSelectBinding.inflate(inflater, body, true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = b ?: return
        binding.sheetContent.applySystemBarInsets(bottom = true)
        // Short lists let the content and scroll area shrink to fit instead of stretching.
        if (fullHeightTop == null) {
            binding.sheetContent.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            (binding.autoScroll.layoutParams as LinearLayout.LayoutParams).let {
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.weight = 0f
            }
        }
        val all = vm.autoCandidates(showAll = true)
        // The stored ids are strings, so each numeric id is compared via toString().
        val disabled = vm.apiService.getDisabledAutoSelectServers()
        all.forEach { s ->
            enabled[s.id] = !disabled.contains(s.id.toString())
            // Only pings of 1 to 9999 ms are shown. A value of 0 or 12000 leaves the row without a
            // value.
            val ms = s.pingMs.toInt().takeIf { it in 1..9999 }
            val meta = ms?.let { getString(R.string.ping_value, it) }
            val label = ServerFormat.badge(requireContext(), s)?.let { "${ServerFormat.displayName(s)} · $it" }
                ?: ServerFormat.displayName(s)
            binding.autoList.addOption(label, value = meta) { row ->
                row.root.performLightClick()
                // A missing entry counts as enabled, so the first tap unchecks it.
                enabled[s.id] = !(enabled[s.id] ?: true)
                row.setBoxChecked(enabled[s.id] ?: true)
            }.also { row -> row.setBoxChecked(enabled[s.id] ?: true) }
        }
        binding.autoCancel.applyPressScale()
        binding.autoCancel.setOnClickListener { dismiss() }
        binding.autoSave.applyPressScale()
        binding.autoSave.setOnClickListener {
            it.performLightClick()
            // The saved set holds only the ids of listed candidates that are unchecked.
            vm.saveDisabledAutoSelectServers(enabled.filterValues { v -> !v }.keys.map { id -> id.toString() }.toSet())
            FoxToast.show(requireContext(), R.string.auto_select_saved)
            dismiss()
        }
    }

    override fun onDestroyView() { b = null; super.onDestroyView() }

    companion object { const val TAG = "auto_select_sheet" }
}

/*
 * Shows an app-update bottom sheet that mirrors the shared update state held by AppUpdates.
 * onViewCreated wires the buttons and starts a collector that, while the view is at least STARTED,
 * passes each emitted state to render. render hides every optional block, then turns on only the
 * parts that belong to the current state. The soft flag comes from the fragment arguments set by
 * newInstance; it decides what the start button does and whether closing the sheet is reported.
 * binding is cleared in onDestroyView, so render, renderChangelog, setPulse and the pulse loop
 * return early or stop once the view is gone.
 */
package com.zenvifen.vpn.ui.sheets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.databinding.SheetUpdateBinding
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.ui.update.AppUpdates
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.TrafficFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import kotlinx.coroutines.launch

/**
 * The update bottom sheet, with two modes:
 *
 *  - soft: lighter scrim; the start button dismisses the sheet and opens the update in Settings
 *  - hard: darker scrim; the start button begins the update, and closing the sheet notifies AppUpdates
 *
 * While downloading, the progress bar is determinate once a percent is known and indeterminate
 * before that.
 */
class UpdateSheet : FoxBottomSheet() {

    /**
     * Non-null only between onCreateSheetContent and onDestroyView; every helper reads it through
     * a null check.
     */
    private var binding: SheetUpdateBinding? = null
    /**
     * Recomputed from the arguments on each read; with no arguments the sheet behaves as hard
     * mode.
     */
    private val soft: Boolean get() = arguments?.getBoolean(ARG_SOFT) ?: false
    /**
     * Tracks whether the pulse loop is running, so setPulse can ignore repeated requests and each
     * pulse step knows whether to schedule the next.
     */
    private var pulsing = false

    override fun getScrimOpacity(): Float = if (soft) 0.40f else 0.60f

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        // Attaching to the parent adds the inflated layout straight into the sheet body.
        binding = SheetUpdateBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(bottom = true)

        b.updateLater.applyPressScale()
        b.updateLater.setOnClickListener { dismiss() }
        b.updateStart.applyPressScale()
        b.updateStart.setOnClickListener {
            it.performLightClick()
            if (soft) {
                dismiss()
                (activity as? MainActivity)?.openUpdateInSettings()
            } else {
                // The sheet does not change here; progress appears through later emissions of
                // AppUpdates.state.
                AppUpdates.start()
            }
        }
        b.updateDoneButton.applyPressScale()

        // Render the shared update state while the view is at least STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarted when it
            // returns, so render never updates views while they are stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppUpdates.state.collect { render(it) }
            }
        }
    }

    private fun render(state: AppUpdates.State) {
        val b = binding ?: return
        // The installed version name is read again on every render; the first component of the
        // pair is ignored.
        val (_, versionName) = AppUpdates.installedVersion(requireContext())

        // Hide-group reset every pass.
        b.updateHead.isVisible = state !is AppUpdates.State.UpToDate && state !is AppUpdates.State.Installing
        // Every block starts hidden, so each branch only turns on its own parts; without this
        // reset, blocks from the previous state would stay visible.
        b.changelogBlock.isGone = true
        b.updateActions.isGone = true
        b.updateProgressBlock.isGone = true
        b.updateDone.isGone = true

        val checking = state is AppUpdates.State.Checking
        // The pulse runs for Checking and Downloading and stops for every other state.
        setPulse(checking || state is AppUpdates.State.Downloading)

        // On Idle a hard-mode sheet closes itself, while a soft-mode sheet stays open with all
        // blocks hidden.
        when (state) {
            is AppUpdates.State.Idle -> if (!soft) dismiss()
            is AppUpdates.State.Checking -> {
                b.updateIcon.setImageResource(R.drawable.ic_sym_system_update)
                b.updateTitle.setText(R.string.upd_checking)
                b.updateSubtitle.text = getString(R.string.st_upd_current, versionName)
            }
            is AppUpdates.State.UpToDate -> {
                b.updateDone.isVisible = true
                b.updateDoneTitle.setText(R.string.upd_up_to_date)
                b.updateDoneText.text = getString(R.string.upd_up_to_date_sub, state.currentName)
                b.updateDoneButton.setText(R.string.btn_got_it)
                // UpToDate and Installing share the done button, so each of them sets both its
                // text and its click action.
                b.updateDoneButton.setOnClickListener { dismiss() }
            }
            is AppUpdates.State.Available -> {
                b.updateIcon.setImageResource(R.drawable.ic_sym_system_update)
                b.updateTitle.text = getString(R.string.st_upd_title, state.info.versionName)
                b.updateSubtitle.text = currentLine(versionName, state.info)
                // A null changelog becomes an empty list, which leaves the changelog block hidden.
                renderChangelog(state.info.changelog.orEmpty())
                b.updateActions.isVisible = true
            }
            is AppUpdates.State.Downloading -> {
                b.updateIcon.setImageResource(R.drawable.ic_sym_download)
                b.updateTitle.setText(R.string.st_upd_downloading)
                val pct = state.percent
                // Before a percent is known, the bar is indeterminate and the subtitle shows the
                // installed version.
                b.updateProgress.isIndeterminate = pct == null
                // The percent is scaled by 10, so 42 becomes 420; the true argument animates the
                // change.
                if (pct != null) b.updateProgress.setProgress(pct * 10, true)
                b.updateSubtitle.text =
                    if (pct == null) getString(R.string.st_upd_current, versionName)
                    else progressLine(pct, state.info.sizeBytes)
                b.updateProgressBlock.isVisible = true
            }
            is AppUpdates.State.Installing -> {
                b.updateDone.isVisible = true
                b.updateDoneTitle.setText(R.string.upd_ready)
                b.updateDoneText.text = getString(R.string.upd_ready_text, state.info.versionName)
                b.updateDoneButton.setText(R.string.upd_install)
                // Install calls the same entry point as the hard-mode start button.
                b.updateDoneButton.setOnClickListener { view -> view.performLightClick(); AppUpdates.start() }
            }
        }
    }

    private fun currentLine(current: String, info: ApiService.UpdateInfo): String {
        var text = getString(R.string.st_upd_current, current)
        // The size is appended only when it is positive, so a zero or negative size leaves just
        // the version line.
        if (info.sizeBytes > 0) text += " · " + TrafficFormat.megabytes(requireContext(), info.sizeBytes)
        return text
    }

    /**
     * Progress text with the downloaded and total size, or the percent alone when the size is unknown.
     */
    private fun progressLine(pct: Int, size: Long): String {
        // The downloaded amount is estimated from the percent: 50,000,000 bytes at 40 gives
        // 50,000,000 * 40 / 100 = 20,000,000. Multiplying before dividing keeps the integer result
        // from truncating to a whole percent step.
        if (size <= 0) return getString(R.string.st_upd_progress, pct)
        val ctx = requireContext()
        return getString(
            R.string.upd_progress, pct,
            TrafficFormat.megabytesValue(ctx, size * pct / 100),
            TrafficFormat.megabytes(ctx, size)
        )
    }

    /**
     * One bulleted row per changelog entry, replacing the previous rows instead of appending.
     */
    private fun renderChangelog(items: List<String>) {
        val b = binding ?: return
        // Old rows are cleared first, so a repeated Available render does not duplicate entries.
        b.changelogList.removeAllViews()
        b.changelogBlock.isVisible = items.isNotEmpty()
        val ctx = requireContext()
        // Pixel sizes are dp values times density; at density 2.75, 10 dp becomes 27.5, which is
        // truncated to 27.
        val dp = resources.displayMetrics.density
        items.forEachIndexed { i, note ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // Only rows after the first get top padding, which spaces the rows without adding
                // a gap above the list.
                if (i > 0) setPadding(0, (10 * dp).toInt(), 0, 0)
            }
            // A 6 dp dot, pushed down by a 7 dp top margin, marks each entry.
            row.addView(View(ctx).apply {
                setBackgroundResource(R.drawable.bg_dot)
                backgroundTintList = ContextCompat.getColorStateList(ctx, R.color.color_muted_label)
            }, LinearLayout.LayoutParams((6 * dp).toInt(), (6 * dp).toInt()).apply { topMargin = (7 * dp).toInt() })
            // A zero width with weight 1 lets the text take the rest of the row, 12 dp after the
            // dot.
            row.addView(TextView(ctx).apply {
                text = note
                textSize = 14f
                typeface = ResourcesCompat.getFont(ctx, R.font.instrument_sans_regular)
                setTextColor(ContextCompat.getColor(ctx, R.color.color_muted_strong))
                setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (12 * dp).toInt() })
            b.changelogList.addView(row)
        }
    }

    /** Starts or stops the icon pulse; stopping resets alpha and scale. */
    private fun setPulse(on: Boolean) {
        val box = binding?.updateIconBox ?: return
        // Repeated calls with the same value return here, so the frequent renders do not restart
        // the animation.
        if (on == pulsing) return
        pulsing = on
        // pulsing is cleared before the cancel, so no further step is scheduled; the box is reset
        // to full alpha and normal scale.
        if (on) pulse(box) else box.animate().cancel().also {
            box.alpha = 1f; box.scaleX = 1f; box.scaleY = 1f
        }
    }

    /** One 800ms alpha + scale step; the end action starts the next step while pulsing. */
    private fun pulse(box: View) {
        // The direction alternates on the current alpha. From alpha 1 the box dims to 0.35 at
        // scale 1; from 0.35 it returns to alpha 1 while growing to 1.25.
        val faded = box.alpha > 0.7f
        box.animate().alpha(if (faded) 0.35f else 1f)
            .scaleX(if (faded) 1f else 1.25f).scaleY(if (faded) 1f else 1.25f)
            .setDuration(800)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { if (binding != null && pulsing) pulse(box) }
            .start()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Only the hard-mode sheet reports its closing to AppUpdates.
        if (!soft) AppUpdates.onSheetClosed()
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        // Clearing binding makes any pending pulse end action or render see null and stop.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "update_sheet"
        private const val ARG_SOFT = "soft"

        /** [soft] selects the compact mode with the lighter scrim. */
        fun newInstance(soft: Boolean = false) = UpdateSheet().apply {
            // Keeping the mode in the arguments lets it survive when the system re-creates the
            // fragment.
            arguments = bundleOf(ARG_SOFT to soft)
        }
    }
}

/*
 * Builds a bottom sheet for a failed login and fills it according to the kind that one of the
 * companion factories stored in the arguments. onViewCreated wires both buttons and then, for each
 * kind, sets the header tile and text, either through the label/value rows or through renderLimit.
 * On the LIMIT sheet, the slots and unbinding fields are the only state: renderLimit rebuilds the
 * capacity bar and device list from them, and unbind changes them around a view-model call before
 * rendering again. The handled flag makes sure the host gets exactly one callback, either the
 * primary action or the dismissal. All rows are built in code through the small helpers text,
 * line, rounded and dp.
 */
package com.zenvifen.vpn.ui.sheets

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.HwidSlotDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.databinding.SheetLoginIssueBinding
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxSpinner
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.google.gson.Gson
import kotlinx.coroutines.launch

// Bottom sheet shown when a login fails: the server is unavailable (SERVER), the app is outdated (OUTDATED),
// or the subscription's device limit is reached (LIMIT). The LIMIT sheet lists the bound devices with an
// unbind action per device, and its primary button lets the user in once a slot has freed. What the host does
// with the outcome reaches it through the [Host] callbacks (parentFragment as? Host).
class LoginIssueSheet : FoxBottomSheet() {

    /**
     * Stored by its name in the arguments and read back with valueOf, so renaming a constant
     * breaks sheets rebuilt from saved arguments.
     */
    enum class Kind { SERVER, OUTDATED, LIMIT }

    /**
     * Looked up through parentFragment at call time; if the parent does not implement it, the
     * callbacks are silently dropped.
     */
    interface Host {
        // The primary button was tapped; the sheet dismisses right after.
        fun onIssuePrimary(kind: Kind)

        // The sheet closed without the primary button being tapped.
        fun onIssueDismissed(kind: Kind)
    }

    /**
     * The activity-scoped MainViewModel, which does the slot freeing and reloading for unbind.
     */
    private val viewModel: MainViewModel by activityViewModels()

    // Read from the arguments on every access.
    private val kind: Kind get() = Kind.valueOf(requireArguments().getString(ARG_KIND)!!)

    /**
     * Set in onCreateSheetContent and cleared in onDestroyView; every helper returns early on
     * null, so a coroutine that finishes late does not touch destroyed views.
     */
    private var binding: SheetLoginIssueBinding? = null

    // The device slots shown on the LIMIT sheet, and the hwid whose unbind is in flight.
    private var slots: HwidSlotsDto? = null
    /**
     * Null when idle; while set, deviceRow shows a spinner on the row with this hwid and disables
     * the unbind chip on every other row.
     */
    private var unbinding: String? = null

    /**
     * Attached straight into body, so the root gets LinearLayout params from the sheet's
     * container.
     */
    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        binding = SheetLoginIssueBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(bottom = true)
        b.issuePrimary.applyPressScale()
        b.issueSecondary.applyPressScale()
        // Only dismisses; handled stays false, so onDismiss reports onIssueDismissed.
        b.issueSecondary.setOnClickListener {
            it.performLightClick()
            dismiss()
        }
        b.issuePrimary.setOnClickListener {
            it.performLightClick()
            // On LIMIT with no free slot yet, the primary opens the bot instead of closing the sheet.
            if (kind == Kind.LIMIT && !freed()) {
                // The sheet stays open and handled stays false, so a later close still counts as a
                // dismissal.
                openBot()
                return@setOnClickListener
            }
            // Must be set before dismiss(), because onDismiss reads it to decide that no dismissal
            // callback is due.
            handled = true
            (parentFragment as? Host)?.onIssuePrimary(kind)
            dismiss()
        }
        val a = requireArguments()
        when (kind) {
            Kind.SERVER -> {
                tile(R.drawable.ic_sym_cloud_off, R.color.login_error)
                b.issueTitle.setText(R.string.login_server_title)
                b.issueBody.setText(R.string.login_server_body)
                // A missing code or time argument shows as an empty value rather than failing.
                rows(listOf(getString(R.string.login_row_code) to (a.getString(ARG_CODE) ?: ""),
                    getString(R.string.login_row_time) to (a.getString(ARG_TIME) ?: "")))
                b.issuePrimaryText.setText(R.string.login_retry)
                b.issueSecondary.setText(R.string.login_cancel)
            }
            Kind.OUTDATED -> {
                tile(R.drawable.ic_sym_system_update, R.color.color_primary)
                b.issueTitle.setText(R.string.login_outdated_title)
                b.issueBody.setText(R.string.login_outdated_body)
                // The installed version value is painted red; appVersion falls back to "?" when
                // the lookup fails.
                rows(listOf(getString(R.string.login_row_installed) to appVersion()),
                    errorValue = true)
                b.issuePrimaryText.setText(R.string.login_update)
                b.issueSecondary.setText(R.string.st_upd_later)
            }
            Kind.LIMIT -> {
                tile(R.drawable.ic_sym_devices, R.color.color_primary)
                b.issueSecondary.setText(R.string.login_cancel)
                // For LIMIT, the title, body and primary label are set by renderLimit, not here,
                // because they change once a slot frees.
                b.limitBlock.visibility = View.VISIBLE
                // This runs on every view creation, so any list fetched by unbind is replaced by
                // the arguments' list. Without ARG_SLOTS, slots stays null: renderLimit draws
                // nothing and freed() is false, so the primary button opens the bot.
                slots = a.getString(ARG_SLOTS)?.let { Gson().fromJson(it, HwidSlotsDto::class.java) }
                renderLimit()
            }
        }
    }

    /**
     * Set only by the primary tap; read once in onDismiss.
     */
    private var handled = false

    /**
     * kind is read from the arguments again here, so the callback carries the same kind the sheet
     * was built with.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A close without the primary button is reported to the host.
        if (!handled) (parentFragment as? Host)?.onIssueDismissed(kind)
    }

    // Renders the LIMIT sheet: title and body, the capacity bar, the device list and, once a slot has freed,
    // the free-slot row; the list is capped at 40 % of the screen height.
    private fun renderLimit() {
        val b = binding ?: return
        val ctx = requireContext()
        // With no slots nothing in the limit block is filled in.
        val s = slots ?: return
        val devices = s.devices.orEmpty()
        val free = freed()
        b.issueTitle.setText(if (free) R.string.login_limit_freed_title else R.string.login_limit_title)
        b.issueBody.text = if (free) getString(R.string.login_limit_freed_body)
            else getString(R.string.login_limit_body, devices.size, s.limit)
        b.issuePrimaryText.setText(if (free) R.string.login_limit_enter else R.string.login_limit_raise)
        b.issuePrimary.background = ContextCompat.getDrawable(ctx,
            if (free) R.drawable.bg_login_button else R.drawable.bg_button_light_large)
        b.issuePrimaryText.setTextColor(ContextCompat.getColor(ctx,
            if (free) R.color.color_on_primary else R.color.color_on_button_light))
        b.limitSegments.removeAllViews()
        // A limit of 0 or less still draws one segment; a limit above 12 draws 12.
        val segments = s.limit.coerceIn(1, 12)
        // At most 12 segments; with a larger limit the lit count is scaled down, rounded up.
        val lit = if (s.limit <= 12) devices.size else (devices.size * 12 + s.limit - 1) / s.limit
        // Segments share the width equally by weight, with a 5dp gap before each one after the
        // first and 3dp corners.
        for (i in 0 until segments) b.limitSegments.addView(View(ctx).apply {
            background = rounded(ContextCompat.getColor(ctx,
                if (i < lit) R.color.color_primary else R.color.color_border), 3f)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            .apply { if (i > 0) marginStart = dp(5) })
        b.limitUsed.text = getString(R.string.login_devices_count, devices.size, s.limit)
        b.limitUsed.setTextColor(ContextCompat.getColor(ctx,
            if (free) R.color.login_ok else R.color.color_on_surface))
        // The whole list is rebuilt on each render, so the spinner and the disabled chips always
        // match the current unbinding value.
        b.limitDevices.removeAllViews()
        devices.forEachIndexed { i, slot -> b.limitDevices.addView(deviceRow(slot, i > 0)) }
        // The free row gets a divider only when device rows sit above it.
        if (free) b.limitDevices.addView(freeRow(devices.isNotEmpty()))
        // Example: a 2400px-tall screen caps the list at 960px; at density 3 a row estimate is
        // 180px, so five rows wrap and a sixth (1080px) fixes the height at 960 and scrolls.
        val cap = (resources.displayMetrics.heightPixels * 0.4f).toInt()
        val rowCount = devices.size + if (free) 1 else 0
        // The params are assigned back rather than only mutated, because setLayoutParams requests
        // a new layout.
        b.limitScroll.layoutParams = b.limitScroll.layoutParams
            .apply { height = if (rowCount * dp(60) <= cap) ViewGroup.LayoutParams.WRAP_CONTENT else cap }
    }

    // One bound device: icon chip, name and details, and an unbind chip — or a spinner while its unbind runs.
    private fun deviceRow(slot: HwidSlotDto, divider: Boolean): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The first row has no divider above it.
            if (divider) addView(line())
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(12), dp(11))
                addView(FrameLayout(ctx).apply {
                    background = ContextCompat.getDrawable(ctx, R.drawable.bg_login_chip)
                    addView(ImageView(ctx).apply {
                        setImageResource(DeviceSlotsSheet.icon(slot))
                        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.color_icon))
                    }, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // A blank device name falls back to the generic device label.
                    addView(text(slot.name.ifBlank { getString(R.string.slots_device) }, 14.5f,
                        R.font.instrument_sans_medium, R.color.color_on_surface))
                    // App and OS are joined with " · ", skipping blanks. If both are blank, the
                    // added-date text is used when DeviceSlotsSheet.added gives one; otherwise the
                    // line is left out.
                    val meta = listOf(slot.app, slot.os).filter { it.isNotBlank() }.joinToString(" · ")
                        .ifEmpty { DeviceSlotsSheet.added(slot.createdAt)?.let { getString(R.string.slots_added, it) }.orEmpty() }
                    if (meta.isNotEmpty()) addView(text(meta, 12f, R.font.instrument_sans_regular, R.color.color_muted_label)
                        .apply { (layoutParams as? LinearLayout.LayoutParams)?.topMargin = dp(2) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
                // Matching is by hwid, so only the row whose unbind is in flight turns into a
                // spinner.
                val pending = unbinding == slot.hwid
                val action: View
                // The spinner takes a fixed 20dp square with 12dp on both sides, in place of the
                // chip.
                action = if (pending) FoxSpinner(ctx).apply {
                    color = ContextCompat.getColor(ctx, R.color.login_error)
                } else text(getString(R.string.login_unbind), 13f,
                    R.font.instrument_sans_medium, R.color.login_error).apply {
                    background = ContextCompat.getDrawable(ctx, R.drawable.bg_login_chip)
                    setPadding(dp(12), dp(8), dp(12), dp(8))
                    isEnabled = unbinding == null // one unbind at a time
                    applyPressScale(0.95f)
                    setOnClickListener {
                        it.performLightClick()
                        unbind(slot)
                    }
                }
                addView(action, if (pending) LinearLayout.LayoutParams(dp(20), dp(20)).apply {
                    marginStart = dp(12)
                    marginEnd = dp(12)
                } else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = dp(12) })
            })
        }
    }

    // The row shown once a slot has freed, offering it to this device.
    private fun freeRow(divider: Boolean): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            if (divider) addView(line())
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(14), dp(11))
                addView(FrameLayout(ctx).apply {
                    background = ContextCompat.getDrawable(ctx, R.drawable.bg_login_dashed)
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.ic_sym_add)
                        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.login_ok))
                    }, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
                // The label names this device through LoginDevice.
                addView(text(getString(R.string.login_free_for, thisDeviceName()), 14.5f,
                    R.font.instrument_sans_medium, R.color.login_ok),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
            })
        }
    }

    // Frees the device's slot, then reloads the slots; if no fresh list comes back, a freed device is removed
    // locally. A failed unbind shows a toast.
    private fun unbind(slot: HwidSlotDto) {
        // The state is set and rendered before launching, so the spinner and disabled chips appear
        // at once and a second unbind cannot start.
        unbinding = slot.hwid
        renderLimit()
        // Captured before suspending, because requireActivity throws once the fragment is
        // detached, and the toast still needs an activity.
        val act = requireActivity()
        // Runs in the view's lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val freed = viewModel.freeLoginSlot(slot.hwid)
            // The list is reloaded only after a successful unbind; loginSlots may still return
            // null.
            val rest = if (freed) viewModel.loginSlots() else null
            unbinding = null
            if (!freed) FoxToast.show(act, act.getString(R.string.login_unbind_failed))
            // A fresh list wins. Otherwise a successful unbind drops that hwid locally, e.g. three
            // devices become two, and a failure keeps the list unchanged.
            slots = rest ?: slots?.let { s ->
                if (freed) s.copy(devices = s.devices.orEmpty().filterNot { it.hwid == slot.hwid }) else s
            }
            // The view may be gone by now; slots is still updated.
            if (binding != null) renderLimit()
        }
    }

    // True when the limit leaves room for another device.
    private fun freed(): Boolean {
        val s = slots ?: return false
        // Example: limit 3 with 2 devices is true, with 3 devices is false; a limit of 0 is always
        // false.
        return s.limit > 0 && s.devices.orEmpty().size < s.limit
    }

    // Opens the bot link from the remote config; a failure to launch is ignored.
    private fun openBot() {
        // Both a bad URL and a missing handling app are swallowed, and the sheet stays open.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.current.botUrl)))
        }
    }

    // Tints the header icon and its rounded tile with the given color.
    private fun tile(icon: Int, @androidx.annotation.ColorRes tone: Int) {
        val b = binding ?: return
        val ctx = requireContext()
        val accent = ContextCompat.getColor(ctx, tone)
        // An alpha of 35 out of 255 gives a faint tint of the accent behind the full-strength
        // icon, with 18dp corners.
        b.issueIconTile.background = rounded(ColorUtils.setAlphaComponent(accent, 35), 18f)
        b.issueIcon.setImageResource(icon)
        b.issueIcon.imageTintList = ColorStateList.valueOf(accent)
    }

    // Label/value rows separated by dividers; [errorValue] paints the values red.
    private fun rows(items: List<Pair<String, String>>, errorValue: Boolean = false) {
        val b = binding ?: return
        val ctx = requireContext()
        b.issueRows.visibility = View.VISIBLE
        // Existing rows are cleared, so a second call replaces the rows rather than appending to
        // them.
        b.issueRows.removeAllViews()
        for ((i, item) in items.withIndex()) {
            if (i > 0) b.issueRows.addView(line())
            b.issueRows.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(16), dp(13), dp(16), dp(13))
                addView(text(item.first, 14.5f, R.font.instrument_sans_regular, R.color.color_muted),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(item.second, 14.5f, R.font.instrument_sans_regular,
                    if (errorValue) R.color.login_error else R.color.color_on_surface)
                    .apply { fontFeatureSettings = "tnum" })
            })
        }
    }

    /**
     * A full-width divider 1dp tall, used between rows.
     */
    private fun line(): View = View(requireContext()).apply {
        background = ContextCompat.getDrawable(context, R.drawable.bg_login_line)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    /**
     * Single-line text, ellipsized at the end. The default WRAP_CONTENT params are replaced
     * whenever the caller passes its own params to addView.
     */
    private fun text(value: String, sp: Float, font: Int, color: Int) = TextView(requireContext()).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        typeface = ResourcesCompat.getFont(context, font)
        setTextColor(ContextCompat.getColor(context, color))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun rounded(fill: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radiusDp * resources.displayMetrics.density
        }

    /**
     * Truncates rather than rounds: 5dp at density 2.625 is 13.125, which gives 13px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * versionName can be null, and a failed lookup throws; both yield "?".
     */
    private fun appVersion(): String = runCatching {
        requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
    }.getOrNull() ?: "?"

    private fun thisDeviceName(): String = LoginDevice.name(requireContext())

    override fun onDestroyView() {
        // Cleared before super so the helpers and the unbind coroutine see null from here on.
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The keys are private, so these factories are the only way to build valid arguments.
         */
        private const val ARG_KIND = "kind"
        private const val ARG_CODE = "code"
        private const val ARG_TIME = "time"
        private const val ARG_SLOTS = "slots"
        const val TAG = "login_issue_sheet"

        fun server(code: String, time: String) = LoginIssueSheet().apply {
            arguments = bundleOf(ARG_KIND to Kind.SERVER.name, ARG_CODE to code, ARG_TIME to time)
        }

        fun outdated() = LoginIssueSheet().apply {
            arguments = bundleOf(ARG_KIND to Kind.OUTDATED.name)
        }

        // The slots ride the arguments as Gson JSON.
        fun limit(slots: HwidSlotsDto) = LoginIssueSheet().apply {
            // Serialized with Gson here and parsed back into HwidSlotsDto in onViewCreated, so
            // both sides must use the same class shape.
            arguments = bundleOf(ARG_KIND to Kind.LIMIT.name, ARG_SLOTS to Gson().toJson(slots))
        }
    }
}

/*
 * Shows the server list in a bottom sheet and lets the user pick a server, switch Auto, pin
 * favorites, search, and act on subscription problems. Flows from the activity-scoped
 * MainViewModel feed fields such as allServers, and each change calls render. render filters by
 * tab and search, groups pinned rows, builds a flat LocItem list and submits it to
 * LocationAdapter. Row taps and the Auto switch go through pick and toggleAuto, which call
 * viewModel.selectServer. The new selection comes back through the same flows. binding, adapter
 * and the posted dismiss exist only from onCreateSheetContent until onDestroyView.
 */
package com.zenvifen.vpn.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.databinding.FragmentServerListBinding
import com.zenvifen.vpn.databinding.ItemLocationAutoBinding
import com.zenvifen.vpn.databinding.ItemLocationBinding
import com.zenvifen.vpn.databinding.ItemLocationHeaderBinding
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.sheets.DeviceSlotsSheet
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.SignalBarsView
import com.zenvifen.vpn.utils.FavoriteServers
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.SubscriptionIssue
import java.util.Locale
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class ServerListBottomSheet : FoxBottomSheet() {

    override val fullHeightTop: Int? get() = resources.getDimensionPixelSize(R.dimen.sheet_locations_top)

    /**
     * Non-null only between onCreateSheetContent and onDestroyView. Every method that touches
     * views returns early when it is null, so late flow emissions and posted callbacks do nothing.
     */
    private var binding: FragmentServerListBinding? = null
    private val viewModel: MainViewModel by activityViewModels()
    private var adapter: LocationAdapter? = null
    /**
     * Last non-null list from availableServers, Auto entry included. render derives every row, the
     * Auto row and the issue card from it.
     */
    private var allServers: List<ServerDto> = emptyList()
    /**
     * Trimmed search text. When it is non-empty, render switches into search mode: there is no
     * Auto row, no headers and no dimming.
     */
    private var query = ""
    private var tab = Tab.ALL
    /**
     * Ids of pinned servers. After each toggle the set is reloaded from FavoriteServers rather
     * than edited here.
     */
    private var favorites = emptySet<Int>()
    // Server picked in this sheet; once set, further picks are ignored until the sheet closes.
    private var pickedId: Int? = null

    /**
     * Main-thread handler that holds only the delayed dismiss from pick. onDestroyView clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        // Inflated straight into the body supplied by the base sheet, so nothing else needs to add
        // the root.
        binding = FragmentServerListBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return

        // Loaded before any render so the first list already splits pinned and other rows.
        favorites = FavoriteServers.get(requireContext())

        // The adapter keeps no selection or favorite state. Its callbacks route back here, and the
        // sheet rebuilds the list.
        adapter = LocationAdapter(
            onPick = { server -> pick(server) },
            onToggleFavorite = { server ->
                FavoriteServers.toggle(requireContext(), server.id)
                favorites = FavoriteServers.get(requireContext())
                // Re-render with change animations so the row moves between groups.
                render(animateEnter = false)
            },
            onToggleAuto = { toggleAuto() }
        )
        b.serverRecycler.layoutManager = LinearLayoutManager(requireContext())
        b.serverRecycler.adapter = adapter
        // Only the initial animator. render replaces or removes it on every call.
        b.serverRecycler.itemAnimator = listAnimator()
        b.serverRecycler.applySystemBarInsets(top = true, bottom = true)
        b.doneButton.applyPressScale()
        b.doneButton.setOnClickListener {
            it.performLightClick()
            dismiss()
        }
        // Forced reload with a spin of the button as feedback.
        b.refreshButton.setOnClickListener {
            it.performLightClick()
            // Cancelling and resetting to 0 means a second tap restarts a full turn rather than
            // continuing from a partial rotation.
            it.animate().cancel()
            it.rotation = 0f
            it.animate().rotation(360f).setDuration(1_000L).setInterpolator(LinearInterpolator()).start()
            // The forced result arrives through availableServers, which re-renders with the enter
            // animation.
            viewModel.loadServers(force = true)
        }

        // Non-forced request. Whether it fetches again is decided inside the view model.
        viewModel.loadServers()

        // The label order must match Tab's declaration order, because the selected index is mapped
        // with Tab.values()[index]. For example, index 2 becomes WHITELIST, and render then keeps
        // only premium servers.
        b.segments.setSegments(
            listOf(
                getString(R.string.tab_all),
                getString(R.string.locations_tab_standard),
                getString(R.string.tab_whitelist)
            ),
            tab.ordinal
        )
        b.segments.onSegmentSelected = { index ->
            tab = Tab.values()[index]
            render(animateEnter = true)
        }

        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, typed "  De " becomes "De". render lowercases it later.
                query = s?.toString().orEmpty().trim()
                b.searchClearButton.isVisible = query.isNotEmpty()
                // No change animations while typing.
                render(animateEnter = false, animateChanges = false)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        b.searchClearButton.setOnClickListener {
            it.performLightClick()
            // Clearing the text fires afterTextChanged, which empties query and hides this button,
            // so nothing else has to be reset here.
            b.searchInput.setText("")
        }

        // Collect only while the sheet's view is at least started.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.availableServers.collect { servers ->
                        if (servers == null) return@collect
                        allServers = servers
                        render(animateEnter = true)
                    }
                }
                // These emissions only trigger a redraw. render reads everything it needs from
                // fields and current flow values.
                launch { viewModel.pingUpdates.collect { render(animateEnter = false) } }
                launch { viewModel.subscriptionIssue.collect { render(animateEnter = false) } }
                // The current value is already rendered with the server list; later changes
                // re-render the selection, switch and dimming.
                launch { viewModel.selectedServer.drop(1).collect { render(animateEnter = false) } }
                // The two collectors below each read the other flow's current value, so the label
                // always reflects both the timestamp and the measuring flag.
                launch { viewModel.pingsAt.collect { at -> renderPingAge(at, viewModel.pinging.value) } }
                launch { viewModel.pinging.collect { pinging -> renderPingAge(viewModel.pingsAt.value, pinging) } }
            }
        }
    }

    /**
     * Selects the server, marks it in the list and closes the sheet shortly after.
     */
    private fun pick(server: ServerDto) {
        // pickedId also overrides the view model's selection in render, so the tapped row shows as
        // selected at once.
        if (pickedId != null) return // ignore repeated taps
        pickedId = server.id
        viewModel.selectServer(server)
        render(animateEnter = false)
        // The 250 ms delay lets the check mark appear before closing. The isAdded check covers a
        // sheet already dismissed some other way.
        handler.postDelayed({ if (isAdded) dismiss() }, 250)
    }

    /**
     * Auto row switch: turns Auto on by selecting the Auto entry, or turns it off by
     * selecting a real server.
     */
    private fun toggleAuto() {
        // After a pick, the Auto switch is also locked until the sheet closes.
        if (pickedId != null) return
        val choice = if (viewModel.selectedServer.value?.id == AUTO_ID) {
            // Turn off: the server Auto last chose, then the fastest measured candidate,
            // then any candidate, then any real server.
            val candidates = viewModel.autoCandidates()
            // The cached pick is looked up by id in allServers to use the current instance, and it
            // falls through when that server is gone. For example, candidates with pingMs 80, -1
            // and 45 give 45; -1 is excluded by the > 0 filter.
            viewModel.autoSelectedServer.value
                ?.let { cached -> allServers.firstOrNull { it.id == cached.id } }
                ?: candidates.filter { it.pingMs > 0 }.minByOrNull { it.pingMs }
                ?: candidates.firstOrNull()
                ?: allServers.firstOrNull { !ServerFormat.isAuto(it) }
        } else {
            // Turn on: select the Auto entry.
            allServers.firstOrNull { ServerFormat.isAuto(it) }
        }
        // If every fallback is null (for example with an empty list), nothing changes. Otherwise
        // the switch redraws through the selectedServer collector.
        choice?.let { viewModel.selectServer(it) }
    }

    /**
     * Applies the current tab and search and builds a flat list for the adapter: Auto row -> headers -> rows.
     *
     * - Favorites and the rest get headers only when something is pinned; a search shows one group without header.
     * - Rows are dimmed while Auto is on and no search is active.
     */
    private fun render(animateEnter: Boolean, animateChanges: Boolean = true) {
        val b = binding ?: return
        val ctx = context ?: return

        // A pick made in this sheet wins over the view model value until the sheet closes.
        val selectedId = pickedId ?: viewModel.selectedServer.value?.id
        // Kotlin's lowercase() without arguments is locale-independent, so the needle and the
        // compared names are folded the same way.
        val needle = query.lowercase()
        val inSearch = needle.isNotEmpty()

        // The Auto row is shown only when the server list contains an Auto entry.
        val autoServer = allServers.firstOrNull { ServerFormat.isAuto(it) }
        val real = allServers.filterNot { ServerFormat.isAuto(it) }

        // Tabs only filter real servers. The Auto row does not depend on the tab.
        val tabbed = real.filter { server ->
            when (tab) {
                Tab.ALL -> true
                Tab.STANDARD -> !server.isPremium
                Tab.WHITELIST -> server.isPremium
            }
        }
        // The first configured locale decides which localized country names are searched.
        val locale = ctx.resources.configuration.locales[0] ?: Locale.getDefault()
        // Search matches name, country code, localized country names, subtitle and badge.
        val filtered = if (!inSearch) tabbed else tabbed.filter { server ->
            server.name.lowercase().contains(needle) ||
                server.countryCode.lowercase() == needle ||
                ServerFormat.searchNames(server.countryCode, locale)
                    .any { name -> name.lowercase().contains(needle) } ||
                ServerFormat.subtitle(ctx, server).lowercase().contains(needle) ||
                ServerFormat.badge(ctx, server)?.lowercase()?.contains(needle) == true
        }

        // Auto on drives both the switch state and the dimming of every header and row outside
        // search.
        val autoOn = selectedId == AUTO_ID
        val dimmed = autoOn && !inSearch
        // Both partitions keep the order of filtered, so pinned rows stay in server-list order.
        val pinned = filtered.filter { it.id in favorites }
        val rest = filtered.filterNot { it.id in favorites }
        // In search, the single group has a null title, so no header is added.
        val groups = if (inSearch) {
            listOf(Triple<String, String?, List<ServerDto>>("all", null, filtered))
        } else {
            listOf(
                Triple("fav", getString(R.string.locations_group_favorites), pinned),
                Triple("rest", if (pinned.isNotEmpty()) getString(R.string.locations_group_rest) else null, rest)
            )
        }

        val items = buildList {
            // Hidden during search, so a search never shows the Auto row.
            if (autoServer != null && !inSearch) add(LocItem.Auto(autoOn))
            groups.filter { it.third.isNotEmpty() }.forEach { (key, title, groupItems) ->
                if (title != null) add(LocItem.Header(key, title, groupItems.size, dim = dimmed))
                // first and last are relative to the group, not the whole list, so each group gets
                // its own rounded ends in RowVH.
                groupItems.forEachIndexed { i, server ->
                    val selected = selectedId == server.id
                    val isFav = server.id in favorites
                    add(LocItem.Row(server, selected, isFav,
                        first = i == 0,
                        last = i == groupItems.lastIndex,
                        // Divider between rows, but not next to the selected one.
                        divider = i > 0 && !selected && selectedId != groupItems[i - 1].id,
                        dim = dimmed))
                }
            }
        }

        // Issue card only when there are no real servers at all and no search is active.
        val issue = viewModel.subscriptionIssue.value.takeIf { filtered.isEmpty() && !inSearch &&
                allServers.all { ServerFormat.isAuto(it) } }
        // all() is true on an empty list, so an empty server list also qualifies. The card still
        // hides when the view model reports no issue.
        renderIssue(issue)

        // Empty text when no rows are left and the issue card is not shown.
        b.emptyState.isVisible = issue == null && items.none { it is LocItem.Row }
        // Only Row items count, so a list that holds just the Auto row still shows the empty text
        // unless the issue card is visible.
        b.emptyState.setText(if (inSearch) R.string.no_servers_match
        else R.string.no_servers_available)

        // Change animations only for in-place updates; the enter animation runs on its own.
        b.serverRecycler.itemAnimator = if (animateChanges && !animateEnter) listAnimator() else null
        // The commit callback runs once the new list is applied, so the enter animation sees the
        // new children. With animateEnter true, the item animator is null, so diff animations
        // never fight the stagger.
        adapter?.submitList(items) { if (animateEnter) runEnterAnimation(b.serverRecycler) }
    }

    // region Subscription problem card

    /**
     * Shows the subscription issue card, or hides it when there is no issue.
     * After layout the card is placed just below the first row of the list.
     */
    private fun renderIssue(issue: SubscriptionIssue?) {
        val b = binding ?: return
        // Visibility is set before the early return so a cleared issue hides the card.
        b.issueCard.isVisible = issue != null
        if (issue == null) return

        // Posted so the list has laid out first. When the card shows there are no Row items, so
        // child 0 is the Auto row or nothing. At density 2.75, the margin is that row's bottom
        // plus 22 px, or just 22 px with no row.
        b.serverRecycler.post {
            val current = binding ?: return@post
            val below = (current.serverRecycler.getChildAt(0)?.bottom ?: 0) +
                (8 * resources.displayMetrics.density).toInt()
            current.issueCard.updateLayoutParams<FrameLayout.LayoutParams> { topMargin = below }
        }

        val ctx = requireContext()
        // Only a device limit uses the smartphone icon and warning tint. Every other issue uses
        // the globe icon and normal tint.
        val warn = issue is SubscriptionIssue.DeviceLimit
        b.issueIcon.setImageResource(if (warn) R.drawable.ic_sym_smartphone else R.drawable.ic_sym_public)
        b.issueIcon.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                ctx, if (warn) R.color.color_warning
                else R.color.color_icon
            )
        )

        // Missing and Expired are compared by equality, the device limit uses warn, and Failed is
        // matched by type. Anything else, such as Notices or Empty, gets the empty title.
        b.issueTitle.setText(
            when {
                issue == SubscriptionIssue.Missing -> R.string.issue_missing_title
                issue == SubscriptionIssue.Expired -> R.string.ended_title
                warn -> R.string.slots_full_title
                issue is SubscriptionIssue.Failed -> R.string.issue_failed_title
                else -> R.string.issue_empty_title
            }
        )
        b.issueText.text = when (issue) {
            SubscriptionIssue.Missing -> getString(R.string.issue_missing_text)
            SubscriptionIssue.Expired -> getString(R.string.issue_expired_text)
            is SubscriptionIssue.DeviceLimit -> {
                // A null device list counts as 0. The count is passed both as the plural quantity
                // and as its format argument.
                val devices = issue.slots.devices.orEmpty()
                val n = devices.size
                getString(
                    R.string.issue_slots_text,
                    resources.getQuantityString(R.plurals.slots_places, n, n)
                )
            }
            is SubscriptionIssue.Failed -> getString(R.string.issue_failed_text)
            is SubscriptionIssue.Notices,
            SubscriptionIssue.Empty -> getString(R.string.issue_empty_text)
        }

        b.issueAction.text = actionTitle(issue.action)
        // The listener is replaced on every render, so it always acts on the latest issue's
        // action.
        b.issueAction.applyPressScale()
        b.issueAction.setOnClickListener {
            it.performLightClick()
            act(issue.action)
        }

        val secondary = issue.secondaryAction
        // When there is no secondary action, the button is only hidden and keeps any older
        // listener.
        b.issueSecondary.isVisible = secondary != null
        if (secondary != null) {
            b.issueSecondary.text = actionTitle(secondary)
            b.issueSecondary.setOnClickListener {
                it.performLightClick()
                act(secondary)
            }
        }
    }

    private fun actionTitle(action: SubscriptionIssue.Action): String = getString(
        when (action) {
            SubscriptionIssue.Action.RETRY -> R.string.issue_retry
            // Uses the same Store.paymentsAllowed check as act, so the label matches what the tap
            // does.
            SubscriptionIssue.Action.BOT -> if (Store.paymentsAllowed(requireContext())) R.string.issue_renew
            else R.string.issue_open_bot
            SubscriptionIssue.Action.FREE_SLOT -> R.string.issue_free_slot
            SubscriptionIssue.Action.SUPPORT -> R.string.issue_support
        }
    )

    private fun act(action: SubscriptionIssue.Action) {
        when (action) {
            SubscriptionIssue.Action.RETRY -> viewModel.retrySubscription()
            SubscriptionIssue.Action.BOT -> {
                // The manager is taken before dismiss(), so the payment sheet is shown on the
                // manager this sheet belonged to.
                val fm = parentFragmentManager
                if (Store.paymentsAllowed(requireContext())) {
                    dismiss()
                    // The tag check keeps repeated taps from stacking a second payment sheet. The
                    // same check below protects the device slots sheet.
                    if (fm.findFragmentByTag("payment_sheet") == null) {
                        PaymentSheet.newInstance(PaymentSheet.Mode.AUTO).show(fm, "payment_sheet")
                    }
                } else openBot()
            }
            SubscriptionIssue.Action.FREE_SLOT -> if (parentFragmentManager.findFragmentByTag("device_slots_sheet") == null) {
                DeviceSlotsSheet().show(parentFragmentManager, "device_slots_sheet")
            }
            SubscriptionIssue.Action.SUPPORT -> {
                // The host is read before dismissing. If it is not a MainActivity, the tap only
                // closes this sheet.
                val host = activity as? MainActivity
                dismiss()
                host?.openSupport()
            }
        }
    }

    /** Opens the bot link from the remote config, or the default one when it is blank. */
    private fun openBot() {
        val url = RemoteConfig.current.botUrl.ifBlank { "https://t.me/example_bot" }
        // runCatching swallows failures such as no app being able to handle the view intent, so
        // the tap then does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // endregion

    private sealed interface LocItem {
        /**
         * Stable identity for DiffUtil. The prefixes keep header and server keys apart; server 7
         * becomes "s:7".
         */
        val key: String
        data class Auto(val on: Boolean) : LocItem { override val key = "auto" }
        data class Header(val id: String, val title: String, val count: Int, val dim: Boolean) : LocItem {
            override val key = "h:$id"
        }
        /**
         * Data-class equality covers every flag, so a change in selection, pin, position or
         * dimming makes the row differ and rebind.
         */
        data class Row(
            val server: ServerDto,
            val selected: Boolean,
            val pinned: Boolean,
            val first: Boolean,
            val last: Boolean,
            val divider: Boolean,
            val dim: Boolean
        ) : LocItem { override val key = "s:${server.id}" }
    }

    /**
     * Adapter for the Auto row, group headers and server rows.
     */
    private class LocationAdapter(
        private val onPick: (ServerDto) -> Unit,
        private val onToggleFavorite: (ServerDto) -> Unit,
        private val onToggleAuto: () -> Unit
    ) : ListAdapter<LocItem, RecyclerView.ViewHolder>(
        // A non-null payload rebinds changed rows in place instead of cross-fading them.
        object : DiffUtil.ItemCallback<LocItem>() {
            /**
             * Same key means same item, so a server row that moves between groups is animated as a
             * move, not a remove and add.
             */
            override fun areItemsTheSame(a: LocItem, b: LocItem) = a.key == b.key
            override fun areContentsTheSame(a: LocItem, b: LocItem) = a == b
            /**
             * Any non-null payload stops DefaultItemAnimator from swapping in a new holder. The
             * payload itself is never read; binding ignores it.
             */
            override fun getChangePayload(oldItem: LocItem, newItem: LocItem): Any? = Unit
        }
    ) {
        // These numbers must match the cases in onCreateViewHolder.
        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is LocItem.Auto -> 0
            is LocItem.Header -> 1
            is LocItem.Row -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> AutoVH(ItemLocationAutoBinding.inflate(inflater, parent, false))
                1 -> HeaderVH(ItemLocationHeaderBinding.inflate(inflater, parent, false))
                else -> RowVH(ItemLocationBinding.inflate(inflater, parent, false))
            }
        }

        // The casts hold because getItemViewType and onCreateViewHolder use the same item-to-type
        // mapping.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is LocItem.Auto -> (holder as AutoVH).bind(item)
                is LocItem.Header -> (holder as HeaderVH).bind(item)
                is LocItem.Row -> (holder as RowVH).bind(item)
            }
        }

        /** Group header with title and row count; its content can be dimmed. */
        inner class HeaderVH(private val vb: ItemLocationHeaderBinding) :
            RecyclerView.ViewHolder(vb.root) {
            fun bind(item: LocItem.Header) {
                // Clears any leftover enter-animation alpha, offset or delay from a recycled view.
                settleRow(vb.root)
                vb.headerTitle.text = item.title
                vb.headerCount.text = item.count.toString()
                applyDim(vb.headerContent, item.dim)
            }
        }

        /** The Auto row: a tap anywhere on the card toggles Auto. */
        inner class AutoVH(private val vb: ItemLocationAutoBinding) : RecyclerView.ViewHolder(vb.root) {
            private val ctx = vb.root.context
            private val iconOn = ContextCompat.getColor(ctx, R.color.location_accent)
            private val iconOff = ContextCompat.getColor(ctx, R.color.color_disabled)
            private var iconAnim: ValueAnimator? = null
            /**
             * Null until the first bind. It is used both to detect a real switch change and to
             * report the checked state to accessibility.
             */
            private var on: Boolean? = null

            init {
                // Track uses the same accent as the icon.
                vb.autoSwitch.trackOnColor = iconOn
                vb.autoCard.applyPressScale(downScale = 0.98f)
                vb.autoCard.setOnClickListener {
                    it.performLightClick()
                    onToggleAuto()
                }
                // Announce the whole card as a switch with its current state.
                ViewCompat.setAccessibilityDelegate(vb.autoCard, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View, info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.className = "android.widget.Switch"
                        info.isCheckable = true
                        // Read when the node info is built, so it reflects the last bound state.
                        info.isChecked = on == true
                    }
                })
            }

            fun bind(item: LocItem.Auto) {
                // Animated only when a previous state exists, it differs and the view is on
                // screen. A first bind or a recycled detached view jumps straight to the new
                // state.
                val changed = on != null && on != item.on && vb.root.isAttachedToWindow
                on = item.on
                vb.autoSwitch.setChecked(item.on, changed)
                val target = if (item.on) iconOn else iconOff
                // Cancels any running fade so it cannot overwrite the new color.
                iconAnim?.cancel()
                if (changed) {
                    // Fades from the opposite color to the target over 250 ms, in step with the
                    // switch animation.
                    iconAnim = ValueAnimator.ofArgb(if (item.on) iconOff else iconOn, target).apply {
                        duration = 250
                        addUpdateListener { vb.autoIcon.setColorFilter(it.animatedValue as Int) }
                        start()
                    }
                } else {
                    vb.autoIcon.setColorFilter(target)
                }
            }
        }

        /** Server row: card shape by position in the group, selection, pin star and ping state. */
        inner class RowVH(private val vb: ItemLocationBinding) : RecyclerView.ViewHolder(vb.root) {
            private val ctx = vb.root.context
            private val density = ctx.resources.displayMetrics.density
            /**
             * Id of the last server bound to this holder, used to tell a refresh of the same row
             * from recycling onto another server.
             */
            private var boundId: Int? = null

            init {
                vb.locationMain.applyPressScale(downScale = 0.98f)
                vb.locationStar.applyPressScale(downScale = 0.88f)
                vb.locationPingSpinner.color = ContextCompat.getColor(ctx, R.color.color_muted)
                vb.locationPingSpinner.strokeWidthDp = 2f
            }

            fun bind(item: LocItem.Row) {
                val server = item.server
                settleRow(vb.root)
                // Animate the signal bars only when the same server is bound again.
                val rebind = boundId == server.id
                boundId = server.id
                // A new drawable is built on each bind, so color and corners always match the
                // current item.
                vb.locationCard.background = GradientDrawable().apply {
                    setColor(
                        ContextCompat.getColor(
                            ctx,
                            if (item.selected) R.color.location_selected else R.color.color_surface_low
                        )
                    )
                    // GradientDrawable radii go in pairs for top-left, top-right, bottom-right and
                    // bottom-left. A group's first row gets rounded top corners, its last row
                    // rounded bottom corners, and a one-row group both. At density 3, the radius
                    // is 60 px.
                    val top = if (item.first) 20f * density else 0f
                    val bottom = if (item.last) 20f * density else 0f
                    cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
                }
                vb.locationDivider.isGone = !item.divider
                // Extra gap below the last row of a group.
                vb.root.setPadding(
                    vb.root.paddingLeft, vb.root.paddingTop, vb.root.paddingRight,
                    if (item.last) (6 * density).toInt() else 0
                )

                applyDim(vb.locationCard, item.dim)
                vb.locationFlag.setPlateColor(ContextCompat.getColor(ctx, R.color.color_surface_light))
                vb.locationFlag.setServer(server)
                vb.locationCheck.isVisible = item.selected
                vb.locationName.text = ServerFormat.displayName(server)
                ServerFormat.bindBadge(vb.locationBadge, server)
                vb.locationSubtitle.text = ServerFormat.subtitle(ctx, server)

                vb.locationStar.isSelected = item.pinned
                vb.locationStar.contentDescription =
                    ctx.getString(if (item.pinned) R.string.locations_unpin else R.string.locations_pin)

                // Measurement states.
                val pending = server.pingPending
                // A negative ping that is not pending counts as dead and fades the flag, name and
                // badge to 0.45.
                val dead = !pending && server.pingMs < 0
                val level = if (pending) 0 else SignalBarsView.levelFor(server.pingMs)
                vb.locationPingSpinner.isVisible = pending
                // Invisible rather than gone, so the row keeps its width while the spinner shows.
                vb.locationSignal.isInvisible = pending
                // Bars animate only when this holder shows the same server again. A recycled
                // holder jumps to the new level.
                vb.locationSignal.setLevel(level, animate = rebind)
                val faded = if (dead) 0.45f else 1f
                vb.locationFlag.alpha = faded
                vb.locationName.alpha = faded
                vb.locationBadge.alpha = faded

                // Spoken summary of the row, including the signal state.
                vb.locationMain.contentDescription = listOf(
                    vb.locationName.text,
                    ServerFormat.badge(ctx, server),
                    vb.locationSubtitle.text,
                    ctx.getString(signalLabel(pending, dead, level))
                ).filterNotNull().joinToString(", ")

                // Listeners are replaced on each bind so they capture the server now shown.
                vb.locationMain.setOnClickListener {
                    it.performLightClick()
                    onPick(server)
                }
                vb.locationStar.setOnClickListener {
                    it.performLightClick()
                    onToggleFavorite(server)
                }
            }
        }

        private companion object {
            /**
             * Pending wins over everything, then dead or level 0 mean no signal. For example,
             * level 1 reads as slow, 2 as medium, and 3 or more as fast.
             */
            fun signalLabel(pending: Boolean, dead: Boolean, level: Int): Int = when {
                pending -> R.string.signal_measuring
                dead || level == 0 -> R.string.signal_none
                level >= 3 -> R.string.signal_fast
                level == 2 -> R.string.signal_medium
                else -> R.string.signal_slow
            }

            /**
             * Dimmed views go to 0.4 alpha. Any running fade is cancelled first, and if the alpha
             * already matches, the cancelled value is kept. Detached views are set directly so
             * off-screen holders do not animate.
             */
            fun applyDim(view: View, dim: Boolean) {
                val target = if (dim) 0.4f else 1f
                view.animate().cancel()
                if (view.alpha == target) return
                if (view.isAttachedToWindow)
                    view.animate().alpha(target).setDuration(300).start()
                else view.alpha = target
            }
        }
    }

    /** Shows when pings were last measured, or that they are being measured now. */
    private fun renderPingAge(at: Long?, pinging: Boolean) {
        val b = binding ?: return
        // The view-binding field is nullable, so layouts without the label skip this entirely.
        val label = b.pingAgeText ?: return
        val ctx = context ?: return
        // No timestamp yet is shown the same as measuring.
        label.text = if (at == null || pinging) getString(R.string.locations_ping_measuring) else {
            // Whole minutes, rounded down. For example, 150 000 ms ago gives 2 and a plural
            // "minutes ago" text. 60 minutes or more shows the clock time in the user's time
            // format, and a future timestamp gives a negative value that reads as just now.
            val minutes = ((System.currentTimeMillis() - at) / 60_000).toInt()
            when {
                minutes < 1 -> getString(R.string.locations_ping_just_now)
                minutes < 60 -> resources.getQuantityString(
                    R.plurals.locations_ping_minutes_ago, minutes, minutes
                )
                else -> getString(
                    R.string.locations_ping_at,
                    DateFormat.getTimeFormat(ctx).format(at)
                )
            }
        }
    }

    private fun runEnterAnimation(list: RecyclerView) {
        // Scrolls to the top, then waits for the next draw so the children are laid out. Each
        // visible child starts 15 ms after the previous one; the tenth starts at 135 ms.
        list.scrollToPosition(0)
        OneShotPreDrawListener.add(list) {
            list.children.forEachIndexed { i, row ->
                settleRow(row)
                row.translationY = 24f
                row.alpha = 0f
                row.animate().translationY(0f).alpha(1f)
                    .setStartDelay(i * 15L).setDuration(200).setInterpolator(ROW_INTERPOLATOR).start()
            }
        }
    }

    /**
     * Item animator for list updates; change animations are off so in-place updates don't flicker.
     */
    private fun listAnimator() = DefaultItemAnimator().apply {
        // Moves are slower than adds and removes, so rows visibly travel between groups when a pin
        // changes.
        moveDuration = 320
        addDuration = 200
        removeDuration = 160
        // With zero change duration and change animations off, the Unit payload rebinds rows in
        // place.
        changeDuration = 0
        supportsChangeAnimations = false
    }

    /**
     * Declaration order is relied on by the segment index mapping in onViewCreated.
     */
    private enum class Tab { ALL, STANDARD, WHITELIST }

    override fun onDestroyView() {
        // Drops the pending dismiss so it cannot run against a destroyed view. binding and adapter
        // are cleared before the base teardown.
        handler.removeCallbacksAndMessages(null)
        binding = null
        adapter = null
        super.onDestroyView()
    }

    private companion object {
        /** Id of the Auto server entry. */
        const val AUTO_ID = -1

        /** Decelerating curve for the row enter animation. */
        val ROW_INTERPOLATOR = PathInterpolator(0.2f, 0.9f, 0.3f, 1.0f)

        /** Cancels any running row animation and resets its alpha, offset and start delay. */
        fun settleRow(row: View) {
            // A view's animator keeps its settings between animate() calls, so the stagger delay
            // and listener must be cleared, or later animations on the same view would inherit
            // them.
            row.animate().setListener(null).cancel()
            row.animate().startDelay = 0
            row.alpha = 1f
            row.translationY = 0f
        }
    }
}

/*
 * Builds the TV home screen: a power ring with a title and subtitle, a top row with the brand, an
 * expiry chip and a clock, and an action row of renew, location and settings pills. The whole view
 * tree is assembled once in init. attach then starts coroutines in scope that collect view-model
 * flows and re-render. renderState derives the ring state from the VPN state and subscription
 * expiry, and switches which pills are visible. renderLocation fills the location pill from the
 * selected or auto-selected server. The expired field is written by renderState and read by
 * requestInitialFocus.
 */
package com.zenvifen.vpn.ui.tv

import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.ui.UpdateBadgeState
import com.zenvifen.vpn.ui.widget.FlagView
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.viewmodel.VpnState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

// Home — the power ring plus, depending on state, a renewal pill (expired), a location pill
// (active) and a settings pill.
class TvHomeScreen(host: TvActivity) : TvScreen(host) {
    /**
     * Last expiry value seen by renderState, so it can detect a flip. It starts false, so the
     * first render that finds an expired subscription counts as a flip and moves focus.
     */
    private var expired = false
    private val ctx = host
    private val ring = TvPowerRing(ctx)
    private val title = ctx.tvText("", 60, Tv.Font.SORA_600, Tv.TEXT_2, -0.02f, lineHeight = 1.05f)
    private val subtitle = ctx.tvText("", 28, Tv.Font.INST_400, Tv.TEXT_3)
    private val clock = ctx.tvText("", 32, Tv.Font.SORA_500, Tv.TEXT_2, mono = true)
    private val ending = ctx.hbox(10).apply {
        addView(ctx.tvIcon(R.drawable.ic_sym_schedule, 28, Tv.WARNING))
    }
    private val endingText = ctx.tvText("", 24, Tv.Font.INST_500, Tv.WARNING)

    private val renewPill: LinearLayout
    private val locPill: LinearLayout
    private val locFlag = FlagView(ctx)
    private val locName = ctx.tvText("", 30, Tv.Font.INST_600, Tv.TEXT)
    private val locPing = ctx.tvText("", 26, Tv.Font.INST_400, Tv.TEXT_3, mono = true)

    /**
     * init casts this to FrameLayout to add the root column, filling it in both directions.
     */
    override val view: View = ctx.tvSafeArea()

    // Update badge in the top-right corner of the settings gear.
    private val settingsDot: View
    private val settingsPill: LinearLayout

    /** Shows or hides the settings-gear dot from the current [UpdateBadgeState]. */
    fun onUpdateState() {
        // Reads the flow's current value once. The collector started in attach keeps the dot in
        // sync afterwards.
        settingsDot.visibility = if (UpdateBadgeState.hasPendingUpdate.value) View.VISIBLE else View.GONE
    }

    init {
        val root = ctx.vbox()

        // Top row.
        val top = FrameLayout(ctx)
        top.addView(ctx.tvBrand(), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        ending.addView(endingText)
        val endingRow = ctx.hbox(28).apply {
            addView(ending)
            addView(clock)
        }
        top.addView(endingRow, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        // The top row has a fixed height of 72 units. The centre wrapper added later takes all
        // remaining height by weight.
        root.addView(top, lp(MATCH_PARENT, ctx.u(72)))

        // Centre stack.
        val mid = ctx.vbox(gravity = Gravity.CENTER_HORIZONTAL).apply {
            addView(ring)
            addView(title, lp().apply { topMargin = ctx.u(48) })
            addView(subtitle, lp().apply { topMargin = ctx.u(14) })
        }

        // Action row.
        val actions = ctx.hbox(20)

        // The Renew pill opens the same dialog as pressing the ring while expired. renderState
        // shows it only while the subscription is expired.
        renewPill = pill().apply {
            addView(ctx.tvIcon(R.drawable.ic_sym_qr_code_2, 34, Tv.BG))
            addView(ctx.tvText(str(R.string.tv_renew), 30, Tv.Font.INST_600, Tv.BG))
            TvFocus.bind(this, 28, Tv.TEXT, Tv.TEXT)
            setOnClickListener { openRenew() }
        }
        actions.addView(renewPill, lp(WRAP_CONTENT, ctx.u(96)))

        // Location pill: country flag + name + ping + chevron.
        locFlag.radius = ctx.uf(9); locFlag.setPlateColor(Tv.SURFACE_LIGHT); locFlag.glyphSizeDp = 14f
        locPill = pill().apply {
            addView(locFlag, lp(ctx.u(58), ctx.u(40)))
            addView(locName)
            addView(locPing)
            addView(ctx.tvIcon(R.drawable.ic_sym_chevron_right, 36, Tv.TEXT_4).apply {
                (layoutParams as LinearLayout.LayoutParams).marginStart = -ctx.u(4)
            })
            TvFocus.bind(this, 28)
            setOnClickListener { host.showLocations() }
        }
        actions.addView(locPill, lp(WRAP_CONTENT, ctx.u(96)))

        // Settings gear with an update dot in its top-right corner. The gear + dot live in a
        // clipChildren=false FrameLayout, since the dot straddles the icon's corner.
        val dotFrame = FrameLayout(ctx).apply { clipChildren = false }
        dotFrame.addView(ctx.tvIcon(R.drawable.ic_sym_tune, 34, Tv.ICON),
            FrameLayout.LayoutParams(ctx.u(34), ctx.u(34)))
        // The dot keeps the default VISIBLE state until onUpdateState or the collector in attach
        // sets it from UpdateBadgeState.
        settingsDot = View(ctx).apply { background = circle(Tv.PRIMARY) }
        dotFrame.addView(settingsDot, FrameLayout.LayoutParams(ctx.u(14), ctx.u(14), Gravity.TOP or Gravity.END).apply {
            topMargin = -ctx.u(4); marginEnd = -ctx.u(6)   // kiss the icon's top-right corner
        })
        settingsPill = pill().apply {
            addView(dotFrame, lp(ctx.u(34), ctx.u(34)))
            addView(ctx.tvText(str(R.string.tv_settings), 30, Tv.Font.INST_600, Tv.TEXT))
            TvFocus.bind(this, 28)
            setOnClickListener { host.showSettings() }
        }
        actions.addView(settingsPill, lp(WRAP_CONTENT, ctx.u(96)))
        mid.addView(actions, lp().apply { topMargin = ctx.u(56) })

        // Centre the stack in the remaining space below the top row.
        val midWrap = FrameLayout(ctx).apply { clipChildren = false }
        midWrap.addView(mid, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        // Height 0 with weight 1 makes the wrapper fill whatever the 72-unit top row leaves, so
        // Gravity.CENTER centres the stack in that space.
        root.addView(midWrap, lp(MATCH_PARENT, 0, 1f))
        (view as FrameLayout).addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        ring.setOnClickListener { onPower() }
        // Down from the ring has no fixed target, so the framework's own focus search picks the
        // next view.
        ring.nextFocusDownId = View.NO_ID
    }

    /**
     * Builds a horizontal row with 34 units of side padding and no vertical padding. Its height
     * comes from the 96-unit layout params each caller passes.
     */
    private fun pill(): LinearLayout = ctx.hbox(20).apply {
        setPadding(ctx.u(34), 0, ctx.u(34), 0)
    }

    override fun attach() {
        scope.launch {
            // The account value is discarded. Combining it only makes renderState run again when
            // the account changes, since renderState reads the account and expiry itself.
            combine(host.vm.vpnState, host.vm.account) { state, _ -> state }
                .collect { renderState(it) }
        }
        scope.launch {
            // An emission from any of the three flows re-renders the location pill with the latest
            // value of all three.
            combine(host.vm.selectedServer, host.vm.autoSelectedServer, host.vm.servers) { s, a, list -> Triple(s, a, list) }
                .collect { (sel, auto, list) -> renderLocation(sel, auto, list) }
        }
        scope.launch {
            UpdateBadgeState.hasPendingUpdate.collect { show ->
                settingsDot.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
        // Top-right clock, ticks each minute.
        scope.launch {
            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            while (true) {
                clock.text = fmt.format(Date())
                // Sleeps until the next minute boundary. At 12:00:37 the seconds part is 37, so
                // the delay is 60000 - 37000 = 23000 ms. Because delay is cancellable, the loop
                // ends when scope is cancelled.
                delay(60_000 - (System.currentTimeMillis() / 1000 % 60) * 1000)
            }
        }
    }

    private fun renderState(state: VpnState) {
        val account = host.vm.account.value
        // Capture the expired edge BEFORE re-deriving, so the transitions below can detect a flip.
        val wasExpired = expired
        val isExpired = host.vm.isSubscriptionExpired()
        expired = isExpired
        // Expiry takes precedence over the connection state, and Preparing counts as connecting.
        // Every other VpnState maps to OFF.
        val ringState = when {
            isExpired -> TvPowerRing.State.EXPIRED
            state is VpnState.Connected -> TvPowerRing.State.ON
            state is VpnState.Connecting || state is VpnState.Preparing -> TvPowerRing.State.CONNECTING
            else -> TvPowerRing.State.OFF
        }
        ring.setState(ringState)

        // Pairs the title and subtitle string ids with the title colour. Only ON uses the primary
        // colour.
        data class Copy(val title: Int, val sub: Int, val color: Int)
        val copy = when (ringState) {
            TvPowerRing.State.EXPIRED -> Copy(R.string.tv_state_expired, R.string.tv_state_expired_sub, Tv.TEXT_2)
            TvPowerRing.State.ON -> Copy(R.string.tv_state_on, R.string.tv_state_on_sub, Tv.PRIMARY)
            TvPowerRing.State.CONNECTING -> Copy(R.string.tv_state_connecting, R.string.tv_state_connecting_sub, Tv.TEXT_2)
            TvPowerRing.State.OFF -> Copy(R.string.tv_state_off, R.string.tv_state_off_sub, Tv.TEXT_2)
        }
        title.setText(copy.title)
        title.setTextColor(copy.color)
        subtitle.setText(copy.sub)

        // Pills follow the expired state.
        renewPill.visibility = if (isExpired) View.VISIBLE else View.GONE
        locPill.visibility = if (!isExpired) View.VISIBLE else View.GONE

        // "ends in N days" chip: active, hasDaysInfo, daysLeft <= 3.
        val showEnding = account != null && account.isSubscriptionActive &&
            AccountFormat.hasDaysInfo(account) && account.daysLeft <= 3
        ending.visibility = if (showEnding) View.VISIBLE else View.GONE
        // Repeating the null check gives the smart cast that the block needs.
        if (showEnding && account != null) {
            endingText.text = if (account.daysLeft <= 0) str(R.string.tv_sub_last_day)
            else str(R.string.tv_sub_left, AccountFormat.days(ctx, account.daysLeft))
        }

        // When the expired state flips, move focus onto the Renew pill or the ring if nothing
        // visible holds it, so it never strands on a hidden view.
        if (isExpired != wasExpired && view.isAttachedToWindow) {
            val target = if (isExpired) renewPill as View else ring
            // Focus moves only when nothing inside this screen is focused or the focused view is
            // not shown. An example is the location pill that was just hidden by expiry.
            if (view.findFocus() == null || view.findFocus()?.isShown != true) target.requestFocus()
        }
        // Refresh the hints for the new state.
        host.refreshHints()
    }

    private fun renderLocation(sel: ServerDto?, auto: ServerDto?, list: List<ServerDto>) {
        // A missing selection is treated the same as auto.
        if (sel == null || ServerFormat.isAuto(sel)) {
            locFlag.setServer(null); locFlag.setGlyphColor(Tv.ICON)  // neutral glyph (auto)
            // When the server list has an entry with the same id, that entry is used, so the name
            // follows list updates. Otherwise the auto server object itself is used. With no auto
            // server, the plain auto label is shown.
            val name = auto?.let { str(R.string.tv_auto_named, ServerFormat.displayName(list.find { s -> s.id == it.id } ?: it)) }
            locName.text = name ?: str(R.string.tv_auto)
            // With no auto server, or with no positive ping, the text is empty and the ping view
            // is hidden below.
            locPing.text = auto?.let { pingText(list.find { s -> s.id == it.id } ?: it) } ?: ""
        } else {
            val live = list.find { it.id == sel.id } ?: sel
            locFlag.setServer(live)
            locName.text = ServerFormat.displayName(live)
            locPing.text = pingText(live)
        }
        // An empty ping is removed with GONE, so it leaves no spacing gap before the chevron.
        locPing.visibility = if (locPing.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun pingText(s: ServerDto): String =
        if (s.pingMs > 0) str(R.string.tv_ping_ms, s.pingMs.toInt()) else ""

    private fun onPower() {
        // Expiry is checked against the view model at press time, not the cached field. An expired
        // subscription opens the renew dialog instead of toggling.
        if (host.vm.isSubscriptionExpired()) { openRenew(); return }
        host.vm.toggleConnect()
    }

    private fun openRenew() {
        host.showDialog(
            TvDialogSpec(
                icon = R.drawable.ic_sym_qr_code_2,
                title = str(R.string.tv_renew_title),
                body = str(R.string.tv_renew_text),
                qr = TvLinks.bot(),
                buttons = listOf(TvDialogButton(str(R.string.tv_renew_done), TvButtonKind.LIGHT) {
                    // Refreshes the account and force-reloads the server list, so any change
                    // reaches the screen through the collectors started in attach.
                    host.vm.refreshAccount()
                    host.vm.loadServers(force = true)
                }),
            )
        )
    }

    override fun requestInitialFocus(focus: String?) {
        val target = when {
            // "loc" is honoured only while the location pill is visible, and "set" always. Any
            // other key, including null, falls back to the Renew pill if expired, else to the
            // ring.
            focus == "loc" && locPill.visibility == View.VISIBLE -> locPill as View
            focus == "set" -> settingsPill as View
            expired -> renewPill as View
            else -> ring as View
        }
        target.requestFocus()
        TvFocus.snap(target)
    }

    override fun hints(focused: View?): List<TvHint> {
        // The ring's hint follows its state. Any other focus, including the Renew pill or null,
        // gets the pay-QR hint.
        val k = if (focused == ring) {
            when (ring.state) {
                TvPowerRing.State.EXPIRED -> R.string.tv_hint_renew
                TvPowerRing.State.ON -> R.string.tv_hint_disconnect
                TvPowerRing.State.CONNECTING -> R.string.tv_hint_cancel
                TvPowerRing.State.OFF -> R.string.tv_hint_connect
            }
        } else if (focused == locPill) R.string.tv_hint_change_location
        else if (focused == settingsPill) R.string.tv_hint_open_settings
        else R.string.tv_hint_pay_qr
        // The second hint is always Back to exit, whatever is focused.
        return listOf(TvHint("OK", str(k)), TvHint(str(R.string.tv_key_back), str(R.string.tv_hint_exit)))
    }
}

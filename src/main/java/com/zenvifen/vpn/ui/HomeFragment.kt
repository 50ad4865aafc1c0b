/*
 * Drives the VPN client's home screen: a power ring, status title and subtitle, the
 * selected-server card, a subscription strip and a whitelist indicator. onViewCreated binds the
 * views, scales the layout for large screens, wires the click handlers and launches observer
 * classes inside repeatOnLifecycle(STARTED); those observers are handed the fragment itself and
 * reach the internal fields and render methods. Two main-looper handlers do the periodic work: a
 * one-second connection timer while Connected, and a two-minute whitelist recheck that runs
 * between onStart and onStop. Compact mode switches on at most once per view, after a layout pass
 * finds the content taller than the scroll viewport.
 */
package com.zenvifen.vpn.ui

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.databinding.FragmentHomeBinding
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.sheets.ProfileSheet
import com.zenvifen.vpn.ui.widget.FoxDialog
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.ui.widget.PowerRingView
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.performHeavyClick
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.utils.TrafficFormat
import com.zenvifen.vpn.utils.WhitelistState
import com.zenvifen.vpn.utils.labelRes
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.LinkCheck
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Scoped to the activity through activityViewModels, so other fragments of the same activity
     * get the same MainViewModel instance.
     */
    internal val viewModel: MainViewModel by activityViewModels()
    /**
     * Set in onViewCreated and cleared in onDestroyView; every render method returns early on
     * null, so callbacks that arrive after the view is gone do nothing.
     */
    internal var binding: FragmentHomeBinding? = null

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until stopTimer removes it; startTimer clears pending posts
     * first, so two chains never run at once and the timer never ticks twice per second.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            updateTimer()
            timerHandler.postDelayed(this, 1000)
        }
    }

    /** Последнее состояние туннеля. */
    internal var vpnState: VpnState = VpnState.Disconnected
    /** Последний загруженный аккаунт; по нему определяется просрочка подписки. */
    internal var account: UserDto? = null
    /**
     * True when applyAdaptiveLayout scaled the screen up; the overflow watcher then never turns on
     * compact mode.
     */
    private var scaledLayout = false

    /**
     * False while no account is loaded; true only when the account has days info and its
     * subscription is inactive.
     */
    private val isExpired: Boolean
        get() = account?.let { AccountFormat.hasDaysInfo(it) && !it.isSubscriptionActive } == true

    /** Режим маленьких экранов: компактное кольцо и заголовок (см. [setCompact]). */
    internal var compact = false
    /**
     * The whitelist state shown last; it starts as CHECKING until the first check replaces it.
     */
    private var whitelistState: WhitelistState = WhitelistState.CHECKING
    /**
     * Simple class name of the last stable VPN state that started a check, so repeated emissions
     * of the same kind of state start no new check.
     */
    private var lastWhitelistVpnKey: String? = null
    internal var whitelistJob: Job? = null

    private val whitelistHandler = Handler(Looper.getMainLooper())
    /**
     * Runs a non-forced check every 120_000 ms (two minutes); a check that is still running is
     * left alone rather than restarted.
     */
    private val whitelistRecheck = object : Runnable {
        override fun run() {
            triggerWhitelistCheck()
            whitelistHandler.postDelayed(this, 120_000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentHomeBinding.bind(view).also { binding = it }
        // Runs before the overflow watcher is attached, so scaledLayout is already set when the
        // first layout pass reaches that listener.
        applyAdaptiveLayout(b)
        b.topBar.applySystemBarInsets(top = true)
        watchForOverflow(b)

        setupListeners(b)
        observeViewModel()
        viewModel.loadServers()
        viewModel.refreshAccount()
        renderWhitelistUi(WhitelistState.CHECKING)
    }

    private fun setupListeners(b: FragmentHomeBinding) {
        b.powerRing.applyPressScale()
        b.powerRing.setOnClickListener {
            // An expired account that is not connected and has no positive XrayVpnService session
            // opens the buy sheet instead of connecting, with a light rather than heavy haptic.
            if (isExpired && vpnState !is VpnState.Connected && XrayVpnService.session.value <= 0) {
                it.performLightClick()
                openBuySheet()
                return@setOnClickListener
            }
            it.performHeavyClick()
            // Without a selected server, toggleConnect is not called; a toast asks the user to
            // pick one.
            if (viewModel.selectedServer.value == null) {
                FoxToast.show(requireContext(), R.string.select_server)
                return@setOnClickListener
            }
            viewModel.toggleConnect()
        }
        b.serverSelectorCard.applyPressScale()
        b.serverSelectorCard.setOnClickListener {
            it.performLightClick()
            // An empty server list shows a toast and reloads the list instead of opening an empty
            // picker.
            if (viewModel.servers.value.isEmpty()) {
                FoxToast.show(requireContext(), R.string.toast_loading_servers)
                viewModel.loadServers()
                return@setOnClickListener
            }
            ServerListBottomSheet().show(parentFragmentManager, "server_list")
        }
        b.settingsButton.applyPressScale()
        b.settingsButton.setOnClickListener {
            it.performLightClick()
            (activity as? MainActivity)?.openSettingsTab()
        }
        // Плашка профиля — вход в детали аккаунта.
        // Пока аккаунт ещё не загрузился — ведём на вкладку Настройки.
        b.profileBlock.applyPressScale(0.98f)
        b.profileBlock.setOnClickListener {
            it.performLightClick()
            if (viewModel.account.value != null) {
                ProfileSheet().show(parentFragmentManager, "profile_sheet")
            } else {
                (activity as? MainActivity)?.openSettingsTab()
            }
        }
        b.whitelistRow.setOnClickListener {
            it.performLightClick()
            showWhitelistInfoDialog()
        }
        b.buyButton.applyPressScale()
        b.buyButton.setOnClickListener {
            it.performLightClick()
            openBuySheet()
        }
        b.whitelistChip.setOnClickListener {
            it.performLightClick()
            showWhitelistInfoDialog()
        }
    }

    /** Открыть лист оплаты; только если покупки разрешены. */
    private fun openBuySheet() {
        // When purchases are not allowed, the user gets a toast and no sheet is opened.
        if (!Store.paymentsAllowed(requireContext())) {
            FoxToast.show(requireContext(), R.string.subscription_inactive)
            return
        }
        // The tag lookup stops a second PaymentSheet from opening on fast repeated taps.
        if (parentFragmentManager.findFragmentByTag("payment_sheet") != null) return
        PaymentSheet.newInstance(PaymentSheet.Mode.AUTO)
            .show(parentFragmentManager, "payment_sheet")
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels all child collectors when the view drops below STARTED and
            // launches them again on return; tying this to viewLifecycleOwner ends them with the
            // view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { VpnStateObserver(this@HomeFragment).observe() }
                launch { AccountObserver(this@HomeFragment).observe() }
                launch { SelectedServerObserver(this@HomeFragment).observe() }
                launch { AutoSelectedServerObserver(this@HomeFragment).observe() }
                launch { LinkCheckObserver(this@HomeFragment).observe() }
                launch { WhitelistStateObserver(this@HomeFragment).observe() }
                launch { viewModel.trafficStats.collect(TrafficStatsCollector(this@HomeFragment)) }
            }
        }
    }

    /** Полный рендер кольца, статуса и кнопки — зависит и от [vpnState], и от [isExpired]. */
    internal fun render() {
        val b = binding ?: return
        val state = vpnState
        val expired = isExpired
        // Просрочена + не подключены → "застываем": кольцо в состоянии EXPIRED, серверная карта заглушена.
        // Если уже подключены — даём спокойно отключиться.
        val stuck = expired && state !is VpnState.Connected

        // stuck is tested first, so an expired, not-connected account shows EXPIRED even when the
        // tunnel state is Error or Connecting.
        val ringState = when {
            stuck -> PowerRingView.State.EXPIRED
            state is VpnState.Connected -> PowerRingView.State.ON
            state is VpnState.Preparing || state is VpnState.Connecting -> PowerRingView.State.CONNECTING
            state is VpnState.Error -> PowerRingView.State.ERROR
            else -> PowerRingView.State.OFF
        }
        b.powerRing.state = ringState
        // Only Disconnected and Error read as "connect"; every other state, including Preparing
        // and Connecting, reads as "disconnect".
        b.powerRing.contentDescription = getString(
            when (state) {
                is VpnState.Disconnected, is VpnState.Error -> R.string.home_ring_connect
                else -> R.string.home_ring_disconnect
            },
        )

        // Order matters: FAILED is tested before "not OK", so FAILED shows recovering and any
        // other non-OK link check while Connected shows verifying.
        val (statusText, statusColor) = when {
            stuck -> R.string.home_state_expired to R.color.color_icon
            state is VpnState.Connected && XrayVpnService.linkCheck.value == LinkCheck.FAILED ->
                R.string.home_state_recovering to R.color.color_muted_strong
            state is VpnState.Connected && XrayVpnService.linkCheck.value != LinkCheck.OK ->
                R.string.home_state_verifying to R.color.color_muted_strong
            state is VpnState.Connected -> R.string.vpn_status_connected to R.color.color_primary
            state is VpnState.Preparing || state is VpnState.Connecting ->
                R.string.home_state_connecting to R.color.color_muted_strong
            state is VpnState.Error -> R.string.vpn_status_error to R.color.color_danger
            else -> R.string.vpn_status_disconnected to R.color.color_muted_strong
        }
        b.statusLabel.setText(statusText)
        b.statusLabel.setTextColor(ContextCompat.getColor(requireContext(), statusColor))

        renderSubtitle()
        // Traffic stats and their divider are shown only while Connected.
        b.statsGrid.visibility = if (state is VpnState.Connected) View.VISIBLE else View.GONE
        b.statsDivider.visibility = if (state is VpnState.Connected) View.VISIBLE else View.GONE
        // The info card is hidden in compact mode, where the subtitle carries the stats, and while
        // stuck.
        b.infoCard.visibility = if (compact || stuck) View.GONE else View.VISIBLE
        // Outside Connected the timer stops and its text is reset to a zero duration, so a stale
        // elapsed time is never left on screen.
        if (state is VpnState.Connected) {
            startTimer()
        } else {
            stopTimer()
            b.connectTimerText.text = TrafficFormat.duration(0)
        }

        // В "застывшем" состоянии серверную карту приглушаем и делаем некликабельной.
        for (child in b.serverSelectorCard.children) child.alpha = if (stuck) 0.5f else 1f
        b.serverSelectorCard.isClickable = !stuck

        // Кнопка покупки — показывается только в просроченном состоянии и только если покупки разрешены.
        val canBuy = stuck && Store.paymentsAllowed(requireContext())
        b.buyButton.visibility = if (canBuy) View.VISIBLE else View.GONE
    }

    /** Подзаголовок под статусом. В состоянии Connecting для авто-выбора — уточняем, к какому серверу идёт. */
    internal fun renderSubtitle() {
        val b = binding ?: return
        val state = vpnState
        b.statusSubtitle.setText(
            when {
                // Same rule as stuck in render: the expired hint replaces every other hint unless
                // the tunnel is connected.
                isExpired && state !is VpnState.Connected -> getString(R.string.home_hint_expired)
                state is VpnState.Connected && XrayVpnService.linkCheck.value == LinkCheck.FAILED ->
                    getString(R.string.home_hint_recovering)
                state is VpnState.Connected && XrayVpnService.linkCheck.value != LinkCheck.OK ->
                    getString(R.string.home_hint_verifying)
                // In compact mode the connected subtitle carries live stats; updateTimer refreshes
                // it each second.
                state is VpnState.Connected ->
                    if (compact) compactStats(state) else getString(R.string.home_hint_connected)
                state is VpnState.Preparing || state is VpnState.Connecting ->
                    getString(if (isAutoSelected()) R.string.home_hint_connecting_auto else R.string.home_hint_connecting)
                state is VpnState.Error -> getString(R.string.home_hint_error)
                else -> getString(R.string.home_hint_disconnected)
            },
        )
    }

    /** Время подключения и трафик одной строкой для compact-режима. */
    private fun compactStats(state: VpnState.Connected): String {
        val ctx = requireContext()
        val traffic = viewModel.trafficStats.value
        // Elapsed time is measured from the state's startTime; for example, a startTime 90 s in
        // the past gives duration(90000).
        val duration = TrafficFormat.duration(System.currentTimeMillis() - state.startTime)
        val down = TrafficFormat.bytes(ctx, traffic.rxBytes)
        val up = TrafficFormat.bytes(ctx, traffic.txBytes)
        return getString(R.string.home_hint_compact_stats, duration, down, up)
    }

    private fun startTimer() {
        timerHandler.removeCallbacks(timerRunnable)
        // post rather than postDelayed, so the first tick runs at once and the text is current
        // without a one-second wait.
        timerHandler.post(timerRunnable)
    }

    private fun stopTimer() {
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun updateTimer() {
        // Reads the view model's state, not the vpnState field; on a non-Connected value it
        // returns without touching the view, and the runnable keeps rescheduling until stopTimer.
        val state = viewModel.vpnState.value as? VpnState.Connected ?: return
        val elapsed = System.currentTimeMillis() - state.startTime
        binding?.connectTimerText?.text = TrafficFormat.duration(elapsed)
        if (compact) renderSubtitle()
    }

    private fun isAutoSelected(): Boolean =
        viewModel.selectedServer.value?.let { ServerFormat.isAuto(it) } == true

    internal fun renderServerCard() {
        val b = binding ?: return
        // Returns when the fragment has no context, because subtitle formatting needs one.
        val ctx = context ?: return
        val server = viewModel.selectedServer.value
        b.serverFlag.setServer(server)
        ServerFormat.bindBadge(b.serverBadge, server)
        // With no server chosen, the card shows a prompt to select one and skips the rest.
        if (server == null) {
            b.serverName.setText(R.string.select_server)
            b.serverStatus.setText(R.string.tap_to_select)
            return
        }
        b.serverName.text = if (ServerFormat.isAuto(server)) {
            getString(R.string.server_auto)
        } else {
            ServerFormat.displayName(server)
        }
        // Когда выбран Auto — показываем конкретный авто-выбранный сервер.
        b.serverStatus.text = if (ServerFormat.isAuto(server)) {
            val auto = viewModel.autoSelectedServer.value
            when {
                // Auto mode with a positive ping shows the chosen server's name plus its ping; a
                // ping of zero or below shows only the name.
                auto != null && auto.pingMs > 0 ->
                    getString(
                        R.string.home_auto_selected,
                        ServerFormat.displayName(auto),
                        auto.pingMs.toInt(),
                    )
                auto != null -> ServerFormat.displayName(auto)
                else -> getString(R.string.home_auto_subtitle)
            }
        } else if (server.pingMs < 0) {
            getString(R.string.location_down)
        } else {
            ServerFormat.subtitle(ctx, server)
        }
        // The connecting hint depends on whether Auto is selected, so the subtitle is redrawn
        // while Preparing or Connecting.
        if (vpnState is VpnState.Preparing || vpnState is VpnState.Connecting) {
            renderSubtitle()
        }
    }

    /** Плашка с состоянием подписки; скрыта, если у аккаунта нет информации о сроке. */
    internal fun renderSubscription(user: UserDto?) {
        val b = binding ?: return
        // No days info, including a null user, hides the strip entirely.
        if (!AccountFormat.hasDaysInfo(user)) {
            b.subscriptionRow.visibility = View.GONE
            return
        }
        val color = ContextCompat.getColor(requireContext(), AccountFormat.homeHeaderColor(user!!))
        b.subscriptionText.text = AccountFormat.homeHeaderText(requireContext(), user)
        b.subscriptionText.setTextColor(color)
        b.subscriptionIcon.imageTintList = ColorStateList.valueOf(color)

        // Если плашка уже показана, просто обновляем текст/цвет на месте;
        // fade-in только при первом появлении.
        if (b.subscriptionRow.visibility == View.VISIBLE) return
        b.subscriptionRow.alpha = 0f
        b.subscriptionRow.visibility = View.VISIBLE
        b.subscriptionRow.animate().alpha(1f).setDuration(220).start()
    }

    /**
     * Планшет/широкий экран: масштабируем кольцо и текст; в широком альбомном режиме
     * ставим кольцо и колонку карточек рядом.
     */
    private fun applyAdaptiveLayout(b: FragmentHomeBinding) {
        val config = resources.configuration
        val widthDp = config.screenWidthDp
        val heightDp = config.screenHeightDp
        val landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Wide means landscape at 800 dp or more; portrait at 520 dp or more is scaled too, but
        // keeps the single-column layout.
        val wide = landscape && widthDp >= 800
        scaledLayout = wide || (!landscape && widthDp >= 520)
        if (!scaledLayout) return

        val density = resources.displayMetrics.density
        val byWidth: Float
        val byHeight: Float
        if (wide) {
            byWidth = widthDp / 900f
            byHeight = heightDp / 580f
        } else {
            byWidth = widthDp / 620f
            byHeight = heightDp / 826f
        }
        // The smaller of the two ratios, clamped to 1..1.45. For example, a 720x1280 dp portrait
        // screen gives 720/620≈1.161 and 1280/826≈1.550, so the scale is 1.161 and the ring
        // becomes 230*1.161≈267 dp.
        val scale = minOf(byWidth, byHeight).coerceIn(1f, 1.45f)

        val ringDp = scale(if (wide) 210 else 230, scale)
        b.powerRing.ringDiameter = px(density, ringDp)

        b.statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale(if (wide) 30 else 34, scale).toFloat())
        (b.statusLabel.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            px(density, scale(if (wide) 26 else 38, scale))

        b.statusSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale(14, scale).toFloat())

        val stats = listOf(b.connectTimerText, b.downloadText, b.uploadText)
        for (stat in stats) {
            stat.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale(19, scale).toFloat())
        }

        (b.infoCard.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            px(density, scale(10, scale))

        if (wide) {
            val cardWidth = scale(426, scale)
            val horizontalPadding = 96
            val safeWidth = widthDp - horizontalPadding
            // The card column width is limited to 340..560 dp. For example, a 1000x600 dp
            // landscape screen gives scale≈1.034, ring 217 dp and cardWidth 441; safeWidth-ring is
            // 687, so cards come to 441.
            val cards = min(560, max(340, min(cardWidth, safeWidth - ringDp)))

            // Both blocks are detached first, because a view with a parent cannot be added to the
            // new row.
            b.homeContent.removeView(b.ringBlock)
            b.homeContent.removeView(b.cardsColumn)

            val split = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                clipChildren = false
                setPadding(px(density, 24), px(density, 8), px(density, 24), px(density, 24))
                // Height 0 with weight 1 lets the row fill the vertical space its LinearLayout
                // parent has left.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                )
            }

            // The ring takes all width not used by the fixed-width card column, but never less
            // than the scaled ring diameter.
            b.ringBlock.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            b.ringBlock.minimumWidth = px(density, ringDp)
            b.cardsColumn.setPadding(0, 0, 0, 0)
            b.cardsColumn.layoutParams = LinearLayout.LayoutParams(
                px(density, cards),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = px(density, 48)
                gravity = Gravity.CENTER_VERTICAL
            }

            split.addView(b.ringBlock)
            split.addView(b.cardsColumn)
            b.homeContent.addView(split)
            b.topBar.setPadding(px(density, 24), px(density, 8), px(density, 20), b.topBar.paddingBottom)
        }
    }

    /**
     * Rounds to the nearest whole unit; for example, 14 at scale 1.2 gives 16.8, which rounds to
     * 17.
     */
    private fun scale(value: Int, scale: Float): Int = (value * scale).roundToInt()

    /**
     * Converts dp to pixels with rounding; 24 dp at density 2.75 gives 66 px.
     */
    private fun px(density: Float, dp: Int): Int = (dp * density).roundToInt()

    /** После layout проверяет, влезает ли контент, и при переполнении включает compact-режим. */
    private fun watchForOverflow(b: FragmentHomeBinding) {
        b.homeScroll.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val viewport = b.homeScroll.height - b.homeScroll.paddingTop - b.homeScroll.paddingBottom
            // Does nothing when the layout was scaled, compact is already on, the viewport is not
            // yet measured (zero or less) or the content fits.
            if (scaledLayout || compact || viewport <= 0 || b.homeContent.height <= viewport) return@addOnLayoutChangeListener
            // Posted, so the resizing runs after the current layout pass rather than inside its
            // listener.
            b.homeScroll.post { setCompact(true) }
        }
    }

    /**
     * Режим "умещаем без скролла". Включается, если контент не поместился в видимую область:
     *  • уменьшаются кольцо и заголовок;
     *  • скрывается инфо-карта, а подзаголовок показывает сводку времени и трафика;
     *  • whitelist-чип показывается только при ограничениях.
     */
    private fun setCompact(value: Boolean) {
        val b = binding ?: return
        // Repeated calls with the same value return at once, so the dimension changes and
        // re-render happen once per switch.
        if (compact == value) return
        compact = value
        val res = resources

        b.powerRing.ringDiameter =
            res.getDimensionPixelSize(if (value) R.dimen.ring_size_compact else R.dimen.ring_size)
        b.statusLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            res.getDimension(if (value) R.dimen.state_title_size_compact else R.dimen.state_title_size),
        )
        (b.statusLabel.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            res.getDimensionPixelSize(R.dimen.ring_title_gap)
        b.statusLabel.requestLayout()

        // Если и в compact контент не влезает — после измерения подтягиваем заголовок ближе к кольцу.
        if (value) {
            // A second check after compact sizing has been measured: if the content still
            // overflows, the title moves closer to the ring.
            b.homeScroll.post {
                val current = binding ?: return@post
                val viewport = current.homeScroll.height -
                    current.homeScroll.paddingTop -
                    current.homeScroll.paddingBottom
                // Skips when compact was turned off in the meantime or the content now fits.
                if (!compact || viewport <= 0 || current.homeContent.height <= viewport) return@post
                (current.statusLabel.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    resources.getDimensionPixelSize(R.dimen.ring_title_gap_compact)
                current.statusLabel.requestLayout()
            }
        }

        render() // инфо-карта и подзаголовок зависят от compact
        // A null override keeps the current whitelist state and only re-evaluates the chip, whose
        // visibility depends on compact.
        renderWhitelistUi(null)
    }

    override fun onStart() {
        super.onStart()
        // onStop stopped the timer, so it is restarted here when the tunnel is already connected.
        if (viewModel.vpnState.value is VpnState.Connected) {
            startTimer()
        }
        whitelistHandler.removeCallbacks(whitelistRecheck)
        // The first recheck runs 600 ms after start; the runnable then repeats every two minutes.
        whitelistHandler.postDelayed(whitelistRecheck, 600)
    }

    override fun onStop() {
        super.onStop()
        stopTimer()
        whitelistHandler.removeCallbacks(whitelistRecheck)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reset so the next view starts at full size; left true, setCompact(true) would return
        // early and the overflow watcher would skip, leaving the new view large.
        compact = false
        stopTimer()
        whitelistHandler.removeCallbacks(whitelistRecheck)
        // Cancels an unfinished check together with its reference, so the next view starts a fresh
        // one.
        whitelistJob?.cancel()
        whitelistJob = null
        binding = null
    }

    internal fun refreshWhitelistState(vpn: VpnState) {
        // Checks start only on stable states, not Preparing or Connecting. For example,
        // Disconnected → Connecting → Connected starts checks at Disconnected and at Connected,
        // while a repeated Connected starts none.
        val stable = vpn !is VpnState.Preparing && vpn !is VpnState.Connecting
        // A state class without a simple name returns without starting a check.
        val key = vpn::class.simpleName ?: return
        if (stable && key != lastWhitelistVpnKey) {
            lastWhitelistVpnKey = key
            triggerWhitelistCheck()
        }
    }

    private fun triggerWhitelistCheck(force: Boolean = false) {
        val ctx = context ?: return
        // A non-forced call leaves a running check alone; a forced call from the dialog cancels it
        // and starts over.
        if (!force && whitelistJob?.isActive == true) return
        whitelistJob?.cancel()
        // CHECKING is shown before the coroutine starts, so the label changes as soon as a check
        // begins.
        renderWhitelistUi(WhitelistState.CHECKING)
        whitelistJob = viewLifecycleOwner.lifecycleScope.launch {
            runWhitelistCheck(ctx, this@HomeFragment)
        }
    }

    internal fun renderWhitelistUi(override: WhitelistState? = null) {
        val b = binding ?: return
        // A non-null override replaces the stored state; null only redraws from the current one.
        if (override != null) whitelistState = override

        b.whitelistText.setText(whitelistState.labelRes)

        // The chip appears only in compact mode, only for RESTRICTED, and never while the account
        // is expired.
        b.whitelistChip.visibility = if (
            compact &&
            whitelistState == WhitelistState.RESTRICTED &&
            !isExpired
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun showWhitelistInfoDialog() {
        // All four states are covered; CHECKING reuses the state label as the dialog message.
        val message = when (whitelistState) {
            WhitelistState.NORMAL -> R.string.whitelist_info_normal
            WhitelistState.RESTRICTED -> R.string.whitelist_info_restricted
            WhitelistState.OFFLINE -> R.string.whitelist_info_offline
            WhitelistState.CHECKING -> R.string.whitelist_state_checking
        }
        // The secondary button forces a new check, cancelling one that is already running.
        FoxDialog.with(requireContext())
            .title(R.string.home_whitelist_row)
            .message(message)
            .primary(R.string.btn_got_it)
            .secondary(R.string.whitelist_btn_recheck) { triggerWhitelistCheck(true) }
            .show()
    }
}

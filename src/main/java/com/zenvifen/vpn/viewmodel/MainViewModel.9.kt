package com.zenvifen.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.demo.Demo
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.HostPriority
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val apiService = ApiService(application)
    private val vpnPrefs = VpnPrefs(application)
    private val subscriptions = SubscriptionRepository(application)

    internal val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _startRequests = Channel<Unit>(Channel.BUFFERED)

    private val _openDeviceSlots = Channel<Unit>(Channel.BUFFERED)

    internal var _connectStartTime: Long = 0L

    @Volatile private var pendingConnect: PendingConnect? = null
    @Volatile private var linkRecordedSession = -1L

    internal fun finishConnect(result: String, detail: String = "") {
        // Cleared before recording, so a connect attempt is recorded at most once and later calls
        // do nothing.
        val p = pendingConnect ?: return
        pendingConnect = null
        Telemetry.recordEvent(
            kind = "connect", country = p.country, nodeKind = p.kind,
            auto = p.auto, result = result,
            elapsedMs = android.os.SystemClock.elapsedRealtime() - p.startedAt,
            detail = detail,
        )
    }

    // Records the link check result once per VPN session.
    internal fun recordLinkCheck(ok: Boolean) {
        val session = XrayVpnService.session.value
        // Skips when there is no active session (0 or below) and when this session was already
        // recorded.
        if (session <= 0 || session == linkRecordedSession) return
        linkRecordedSession = session
        val location = locations[apiService.lastConnectedServerId] ?: return
        Telemetry.recordEvent(
            kind = "link", country = location.countryCode, nodeKind = location.kind,
            auto = _selectedServer.value?.id == -1,
            result = if (ok) "ok" else "fail",
        )
    }

    @Volatile private var subscriptionMissing = false

    @Volatile private var subscriptionNotices = emptyList<String>()

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())

    private val _selectedServer = MutableStateFlow<ServerDto?>(null)
    private val profiles = java.util.concurrent.ConcurrentHashMap<Int, XrayProfile>()
    private val locations = java.util.concurrent.ConcurrentHashMap<Int, XrayLocation>()

    private val pings = PingMonitor()

    private val _autoSelectedServer = MutableStateFlow<ServerDto?>(null)

    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue>(SubscriptionIssue.None)

    private val _account = MutableStateFlow<UserDto?>(null)

    /**
     * Fills profiles lazily: the cached subscription is shown first, and the network refresh runs
     * only if the cache produced no profiles.
     */
    private suspend fun connect() {
        val selected = _selectedServer.value ?: return
        if (profiles.isEmpty()) {
            _vpnState.value = VpnState.Preparing
            val cached = subscriptions.cached()
            showSubscription(cached)
            if (profiles.isEmpty()) refreshSubscription()
        }

        // The auto entry and servers without a known location go through automatic selection.
        val isAuto = selected.id == -1 || !locations.containsKey(selected.id)
        // A manual pick that cannot be resolved returns here without failConnect, a toast or a
        // telemetry event.
        val resolved = if (isAuto) resolveAuto() else (resolveManual(selected) ?: return)
        _autoSelectedServer.value = if (isAuto) resolved else null
        val location = resolved?.let { locations[it.id] }
        val profile = location?.let { locationProfile(it) }
        if (resolved == null || profile == null) {
            failConnect()
            val ctx = getApplication<Application>()

            val account = _account.value
            // A device limit of 0 or less never counts as reached.
            val deviceLimit = account != null && account.deviceLimit > 0 && account.deviceCount >= account.deviceLimit
            val hwidLimit = _subscriptionIssue.value is SubscriptionIssue.DeviceLimit
            // Buffered channel, so trySend does not suspend the connect flow.
            if (hwidLimit) _openDeviceSlots.trySend(Unit)
            // The order of this check must match the reason list below, so the toast and the
            // telemetry detail always describe the same cause.
            val message = when {
                subscriptionMissing -> ctx.getString(R.string.error_no_subscription)
                hwidLimit           -> ctx.getString(R.string.slots_full_title)
                subscriptionNotices.isNotEmpty() -> ctx.getString(R.string.issue_empty_title)
                deviceLimit         -> ctx.getString(R.string.error_device_limit_servers)
                else                -> ctx.getString(R.string.no_servers_available)
            }
            FoxToast.show(ctx, message)
            val reason = when {
                subscriptionMissing -> "no_subscription"
                hwidLimit           -> "hwid_slots_full"
                subscriptionNotices.isNotEmpty() -> "subscription_notice"
                deviceLimit         -> "device_limit"
                else                -> "no_servers"
            }
            Telemetry.recordEvent("connect", location?.countryCode ?: "", location?.kind, isAuto, "fail", detail = reason)
            return
        }

        vpnPrefs.setLastProfile(profile)
        apiService.saveLastConnectedServerId(resolved.id)
        apiService.saveLastConnectedServerInfo(resolved.name, resolved.countryCode)
        // Set before Connecting so that finishConnect can report the elapsed time from this point.
        pendingConnect = location?.let {
            PendingConnect(it.countryCode, it.kind, isAuto, android.os.SystemClock.elapsedRealtime())
        }
        _vpnState.value = VpnState.Connecting
        // Outside demo mode the start is handed to the start-request collector, and the outcome is
        // recorded later through finishConnect.
        if (!Demo.isOn(getApplication())) {
            _startRequests.trySend(Unit)
            return
        }
        // Demo mode reports a successful connection after a fixed delay without starting the
        // service.
        kotlinx.coroutines.delay(900)
        _connectStartTime = System.currentTimeMillis()
        _vpnState.value = VpnState.Connected(_connectStartTime)
        finishConnect("ok")
    }

    // Tries each node kind tier with known pings first, then probes the tiers one by one.
    private suspend fun resolveAuto(): ServerDto? {
        val candidates = autoCandidates()
        // With no auto candidates, falls back to every real server that has a known location,
        // excluding the auto entry itself.
        val pool = candidates.ifEmpty { _servers.value.filter { it.id != -1 && locations.containsKey(it.id) } }
        val ids = pool.map { it.id }.toSet()
        val tiers = AutoPolicy.kinds(restricted = NetMonitor.restricted.value == true || NetMonitor.isRestrictedNow())

        // First pass uses only the ping results already known, so no probing happens when one tier
        // already has a usable server.
        for (kind in tiers) {
            resolveAutoBest(this, resolveAutoTier(this, ids, kind))?.let { return it }
        }

        // Second pass probes one tier at a time and stops at the first tier that yields a server.
        _vpnState.value = VpnState.Preparing
        for (kind in tiers) {
            val tierServers = resolveAutoTier(this, ids, kind)
            if (tierServers.isEmpty()) continue
            pings.probe(tierServers.flatMap { locations[it.id]?.nodes.orEmpty() })
            resolveAutoBest(this, tierServers)?.let { return it }
        }

        val tried = tiers.flatMap { resolveAutoTier(this, ids, it) }
        // Last resort is the first live server, then any server; null only when no tier has
        // servers.
        return tried.firstOrNull { !isLocationDead(it.id) } ?: tried.firstOrNull()
    }

    /**
     * Servers without a known location count as STANDARD.
     */
    private fun resolveAutoKindOf(model: MainViewModel, s: ServerDto): NodeKind =
        model.locations[s.id]?.kind ?: NodeKind.STANDARD

    private fun resolveAutoTier(model: MainViewModel, ids: Set<Int>, kind: NodeKind): List<ServerDto> =
        resolveAutoCurrent(model, ids).filter { resolveAutoKindOf(model, it) == kind }

    private fun resolveAutoBest(model: MainViewModel, servers: List<ServerDto>): ServerDto? {
        val normalCap = RemoteConfig.current.priorityNormalPingMs
        val probed = servers.map { s ->
            val loc = model.locations[s.id]
            Triple(
                s,
                model.connectPing(s.id),
                loc?.let { HostPriority.locationPriority(it, model.pings::result, normalCap) } ?: 0,
            )
        }
        return HostPriority.pick(probed, normalCap)
    }

    private fun resolveAutoCurrent(model: MainViewModel, ids: Set<Int>): List<ServerDto> =
        model._servers.value.filter { it.id in ids }
}

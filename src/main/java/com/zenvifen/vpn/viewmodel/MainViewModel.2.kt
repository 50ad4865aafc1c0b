package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.demo.Demo
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.vpn.TrafficStats
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

private val SPLIT_MODES = listOf("EXCLUDE", "INCLUDE")

/**
 * This scope is not tied to any ViewModel lifecycle. SupervisorJob keeps one failed job from
 * cancelling the others.
 */
private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * This is a negative sentinel, kept apart from real server ids, which are only restored when > 0.
 */
private const val AUTO_SERVER_ID = -1

private val AUTO_SERVER = ServerDto(
    id = AUTO_SERVER_ID,
    name = "Auto",
    region = "auto",
    online = true,
    load = 0.0,
    null,
)

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val _splitAppsInclude = MutableStateFlow<Set<String>>(emptySet())
    private val _splitAppsExclude = MutableStateFlow<Set<String>>(emptySet())
    private val _splitMode = MutableStateFlow("EXCLUDE")

    private val _siteRules = MutableStateFlow<Map<String, List<SiteRule>>>(emptyMap())
    val siteRules: StateFlow<Map<String, List<SiteRule>>> = _siteRules.asStateFlow()

    val apiService = ApiService(app)
    val vpnPrefs = VpnPrefs(app)
    internal val subscriptions = com.zenvifen.vpn.xray.SubscriptionRepository(app, apiService)

    internal val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    // CONFLATED merges repeated requests into one pending signal, and receiveAsFlow hands each
    // signal to a single collector.
    private val _startRequests = Channel<Unit>(Channel.CONFLATED)
    val startRequests: Flow<Unit> = _startRequests.receiveAsFlow()

    private val _openDeviceSlots = Channel<Unit>(Channel.CONFLATED)
    val openDeviceSlots: Flow<Unit> = _openDeviceSlots.receiveAsFlow()

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())
    val servers: StateFlow<List<ServerDto>> = _servers.asStateFlow()

    private val _selectedServer = MutableStateFlow<ServerDto?>(null)
    val selectedServer: StateFlow<ServerDto?> = _selectedServer.asStateFlow()

    private val profiles = ConcurrentHashMap<Int, XrayProfile>()
    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    private val pings = PingMonitor(app, viewModelScope) { recomputePings() }
    val pingsUpdatedAt: StateFlow<Long> = pings.updatedAt
    val pingsMeasuring: StateFlow<Boolean> = pings.measuring

    @Volatile private var subscriptionNotices: List<String> = emptyList()

    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)
    val subscriptionIssue: StateFlow<SubscriptionIssue?> = _subscriptionIssue.asStateFlow()

    private val _hwidSlots = MutableStateFlow<HwidSlotsDto?>(null)
    val hwidSlots: StateFlow<HwidSlotsDto?> = _hwidSlots.asStateFlow()

    private val _account = MutableStateFlow<UserDto?>(null)
    val account: StateFlow<UserDto?> = _account.asStateFlow()

    private val _devices = MutableStateFlow<List<DeviceDto>>(emptyList())
    val devices: StateFlow<List<DeviceDto>> = _devices.asStateFlow()

    private val _avatar = MutableStateFlow<Bitmap?>(null)
    val avatar: StateFlow<Bitmap?> = _avatar.asStateFlow()

    private val _autoSelectedServer = MutableStateFlow<ServerDto?>(null)
    val autoSelectedServer: StateFlow<ServerDto?> = _autoSelectedServer.asStateFlow()
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    // When Demo.traffic returns null, the live service stats are used.
    val trafficStats: StateFlow<TrafficStats> = Demo.traffic(app) ?: XrayVpnService.trafficStats

    private val _qrLoginState = MutableStateFlow<QrLoginState>(QrLoginState.Idle)
    val qrLoginState: StateFlow<QrLoginState> = _qrLoginState.asStateFlow()

    init {
        _isLoggedIn.value = apiService.isLoggedIn()
        if (apiService.hasPendingLogout()) {
            // This runs in the process-wide scope so the logout flush is not cancelled when this
            // ViewModel is cleared.
            processScope.launch {
                apiService.flushPendingLogout()
            }
        }
        RemoteConfig.init(app)
        Telemetry.init(app)
        _splitMode.value = vpnPrefs.splitAppsMode
        _splitAppsInclude.value = vpnPrefs.splitAppsInclude
        _splitAppsExclude.value = vpnPrefs.splitAppsExclude
        // Rules are loaded for both modes, so switching modes keeps each list.
        _siteRules.value = SPLIT_MODES.associateWith { vpnPrefs.siteRules(it) }

        viewModelScope.launch {
            XrayVpnService.session.collect { startedAt ->
                // Without a running session the auto-picked server is stale
                if (startedAt <= 0L) _autoSelectedServer.value = null
            }
        }
        viewModelScope.launch {
            XrayVpnService.lastError.collect { code ->
                if (code != null) {
                    Telemetry.vpnErr(code)
                    // Each error code is cleared once reported, so the same code is not sent
                    // twice.
                    XrayVpnService.clearLastError()
                }
            }
        }
        viewModelScope.launch {
            XrayVpnService.generation.collect {
                // With an empty server list, no profiles are rebuilt.
                servers.value.firstOrNull()?.let { buildProfiles(it) }
            }
        }

        viewModelScope.launch { XrayVpnService.linkCheck.collect { onLinkCheck(it) } }
        viewModelScope.launch {
            // The initial value is captured first. StateFlow replays it on collect, so the first
            // emission sees was == now and never triggers.
            var was = NetMonitor.restricted.value
            NetMonitor.restricted.collect { now ->
                val cur = _hwidSlots.value
                // Refresh only on the edge from restricted to unrestricted, and only for a
                // logged-out user whose device slots are full.
                if (was &&
                    !now &&
                    cur != null &&
                    cur.devices.size >= cur.limit &&
                    !_isLoggedIn.value
                ) {
                    refreshHwidSlots()
                }
                // This must be updated after the check, or the edge would never be seen.
                was = now
            }
        }

        val savedServerId = apiService.getSelectedServerId()
        // -1 restores Auto, a positive id restores a placeholder, and anything else leaves no
        // server selected.
        if (savedServerId == AUTO_SERVER_ID) {
            _selectedServer.value = AUTO_SERVER
        } else if (savedServerId > 0) {
            // This is a placeholder until the server list loads: region is empty and online is
            // false.
            _selectedServer.value = ServerDto(
                id = savedServerId,
                name = apiService.getSelectedServerName(),
                region = "",
                online = false,
                load = 0.0,
            )
        }
        if (apiService.isLoggedIn()) {
            viewModelScope.launch {
                // The cached subscription is shown only if nothing has filled profiles yet, so
                // fresher data is not overwritten.
                if (profiles.isEmpty()) showSubscription(subscriptions.cached())
            }
        }
    }

    private val _slotsLoading = MutableStateFlow(false)
    val slotsLoading: StateFlow<Boolean> = _slotsLoading.asStateFlow()

    private val _slotsFailed = MutableStateFlow(false)
    val slotsFailed: StateFlow<Boolean> = _slotsFailed.asStateFlow()

}

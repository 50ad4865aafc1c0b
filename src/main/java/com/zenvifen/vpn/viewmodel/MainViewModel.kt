package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.vpn.TrafficStats
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AndroidViewModel holds the Application, not an Activity, so its context survives configuration
 * changes.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    // Сессия веб-логина (QR)
    private var qrPollingJob: Job? = null
    private var isSplitTunnelingModified = false // флаг наличия ИЗМЕНЕНИЙ в настройках обхода
    private val _splitAppsInclude = MutableStateFlow<Set<String>>(emptySet())
    val splitAppsInclude: StateFlow<Set<String>> = _splitAppsInclude.asStateFlow()
    private val _splitAppsExclude = MutableStateFlow<Set<String>>(emptySet())
    val splitAppsExclude: StateFlow<Set<String>> = _splitAppsExclude.asStateFlow()
    // Режим обхода: "EXCLUDE" — через VPN всё, кроме списка; "INCLUDE" — только список
    private val _splitMode = MutableStateFlow("EXCLUDE")
    val splitMode: StateFlow<String> = _splitMode.asStateFlow()

    private var exclusionsPendingReconnect = false
    private val _siteRules = MutableStateFlow<Map<String, List<SiteRule>>>(emptyMap())
    val siteRules: StateFlow<Map<String, List<SiteRule>>> = _siteRules.asStateFlow()
    private val apiService: ApiService
    private val vpnPrefs: VpnPrefs
    private val subscriptions: SubscriptionRepository
    /**
     * Volatile gives visibility across threads only; a read followed by a write is not atomic.
     */
    @Volatile private var lastSubscriptionFetchAt: Long = 0L
    @Volatile private var telemetrySentAt: Long = 0L
    @Volatile private var appConfigFetchedAt: Long = 0L
    @Volatile private var linkRecordedSession: Long = 0L
    @Volatile private var pendingConnect: PendingConnect? = null
    private var pendingLogin: PendingLogin? = null
    internal var _connectStartTime: Long = 0L
    internal var autoFailovers: Int = 0
    private var connectJob: Job? = null
    private var loadJob: Job? = null
    internal var recoveryJob: Job? = null
    internal var relinkedLocation: Int? = null
    private var renewJob: Job? = null
    private var slotsJob: Job? = null
    @Volatile private var subscriptionMissing = false

    internal val _vpnState: MutableStateFlow<VpnState>
    val vpnState: StateFlow<VpnState>
    /**
     * A Channel keeps no current value like a StateFlow, so each request is received once and not
     * replayed to a new collector.
     */
    private val _startRequests: Channel<Unit>
    val startRequests: Flow<Unit>
    private val _openDeviceSlots: Channel<Unit>
    val openDeviceSlots: Flow<Unit>
    private val _servers: MutableStateFlow<List<ServerDto>>
    val servers: StateFlow<List<ServerDto>>
    private val _selectedServer: MutableStateFlow<ServerDto>
    val selectedServer: StateFlow<ServerDto>
    /**
     * Concurrent access needs no external lock; null keys and values are rejected.
     */
    private val profiles: ConcurrentHashMap<Int, XrayProfile>
    private val locations: ConcurrentHashMap<Int, XrayLocation>
    private val pings: PingMonitor
    val pingsUpdatedAt: StateFlow<Long>
    val pingsMeasuring: StateFlow<Boolean>
    @Volatile private var subscriptionNotices: List<String>
    private val _subscriptionIssue: MutableStateFlow<SubscriptionIssue?>
    val subscriptionIssue: StateFlow<SubscriptionIssue?>
    private val _hwidSlots: MutableStateFlow<HwidSlotsDto?>
    val hwidSlots: StateFlow<HwidSlotsDto?>
    private val _account: MutableStateFlow<UserDto?>
    val account: StateFlow<UserDto?>
    private val _devices: MutableStateFlow<List<DeviceDto>>
    val devices: StateFlow<List<DeviceDto>>
    private val _avatar: MutableStateFlow<Bitmap?>
    val avatar: StateFlow<Bitmap?>
    private val _autoSelectedServer: MutableStateFlow<ServerDto?>
    val autoSelectedServer: StateFlow<ServerDto?>
    private val _isLoggedIn: MutableStateFlow<Boolean>
    val isLoggedIn: StateFlow<Boolean>
    val trafficStats: StateFlow<TrafficStats>
    private val _qrLoginState: MutableStateFlow<QrLoginState>
    val qrLoginState: StateFlow<QrLoginState>
    private val _slotsLoading: MutableStateFlow<Boolean>
    val slotsLoading: StateFlow<Boolean>
    private val _slotsFailed: MutableStateFlow<Boolean>
    val slotsFailed: StateFlow<Boolean>

    companion object {
        private const val SUBSCRIPTION_REFRESH_MIN_INTERVAL_MS = 60_000L

        // 10 * 60 * 1000 = 600_000 ms, ten minutes.
        private const val TELEMETRY_MIN_INTERVAL_MS = 10 * 60 * 1000L

        private const val APP_CONFIG_MIN_INTERVAL_MS = 10 * 60 * 1000L

        // Lives in the companion object, so it outlives every ViewModel instance and is not
        // cancelled with viewModelScope. SupervisorJob keeps one failing child from cancelling the
        // others.
        private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        const val PING_DEAD: Double = -1.0

        // _splitMode starts at "EXCLUDE", the first entry here.
        private val SPLIT_MODES: List<String> = listOf("EXCLUDE", "INCLUDE")

        private const val TAG: String = "MainViewModel"

        private const val MAX_AUTO_FAILOVERS: Int = 3

        private const val RENEW_RETRY_MS = 3000L

        private const val RENEW_ATTEMPTS = 4

        // The positional 0.0 and null after named arguments compile only while the named ones sit
        // at their own positions, so reordering ServerDto's parameters breaks this.
        private val AUTO_SERVER: ServerDto = ServerDto(
            id = -1,
            name = "Auto",
            country = "auto",
            available = true,
            0.0,
            null,
        )

        private val SUB_KEY_REGEX: Regex = Regex("(?:https?://)?sub\\.vpn-service\\.example(?::\\d+)?/([a-zA-Z0-9_\\-]+)")
    }
}

/*
 * Holds the main screen's state: sign-in and QR login, account and device-slot data, the
 * subscription's server list with live pings, connection control with automatic server choice and
 * failover, and per-app and per-site split tunnelling. Subscription data flows from
 * SubscriptionRepository through showSubscription into the shared profiles and locations maps.
 * Those maps feed the ServerDto list, ping recomputation and the config built at connect time.
 * Every connect goes through launchConnect, which cancels any running connect or recovery first.
 * Service, session and network changes arrive through XrayVpnService and NetMonitor flows
 * collected in init, and logout resets all of it before wiping stored data.
 */
package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.demo.Demo
import com.zenvifen.vpn.support.SupportRepository
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.FavoriteServers
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.utils.WhitelistDetector
import com.zenvifen.vpn.vpn.TrafficStats
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.HostPriority
import com.zenvifen.vpn.xray.LocationConfig
import com.zenvifen.vpn.xray.Locations
import com.zenvifen.vpn.xray.NoSubscriptionException
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.ParsedSubscription
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Most public flows are read-only views of a private Mutable counterpart, so only methods of this
 * class change them. Collectors in the same module reach the internal members.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    // Сессия веб-логина (QR)
    private var qrPollingJob: Job? = null
    /**
     * Every split-tunnel mutator sets this flag and persistAppExclusions clears it, so preferences
     * are written only after a real change.
     */
    private var isSplitTunnelingModified = false // флаг наличия ИЗМЕНЕНИЙ в настройках обхода
    /**
     * Both package sets are kept side by side: INCLUDE mode reads the include set and any other
     * mode reads the exclude set. Switching mode therefore never loses the other list.
     */
    private val _splitAppsInclude = MutableStateFlow<Set<String>>(emptySet())
    val splitAppsInclude: StateFlow<Set<String>> = _splitAppsInclude.asStateFlow()
    private val _splitAppsExclude = MutableStateFlow<Set<String>>(emptySet())
    val splitAppsExclude: StateFlow<Set<String>> = _splitAppsExclude.asStateFlow()
    // Режим обхода: "EXCLUDE" — через VPN всё, кроме списка; "INCLUDE" — только список
    private val _splitMode = MutableStateFlow("EXCLUDE")
    val splitMode: StateFlow<String> = _splitMode.asStateFlow()

    // Экзклюды применяются только к НОВОМУ подключению, поэтому при активном туннеле
    // Apply должен переподключить.
    private var exclusionsPendingReconnect = false
    // Правила по сайтам/доменам для каждого режима.
    private val _siteRules = MutableStateFlow<Map<String, List<SiteRule>>>(emptyMap())
    /**
     * Keyed by split mode string, "EXCLUDE" or "INCLUDE". Init fills it from prefs for each of
     * SPLIT_MODES, and the mutators change only the entry of the current mode.
     */
    val siteRules: StateFlow<Map<String, List<SiteRule>>> = _siteRules.asStateFlow()
    val apiService = ApiService(app)
    val vpnPrefs = VpnPrefs(app)
    /**
     * cached() returns the last stored parse without network, refresh() downloads and parses, and
     * clear() runs on logout.
     */
    internal val subscriptions = com.zenvifen.vpn.xray.SubscriptionRepository(app, apiService)
    /** Время последней загрузки подписки. */
    @Volatile private var lastSubscriptionFetchAt: Long = 0L
    /**
     * Wall-clock throttle stamps for telemetry and remote config. Resetting one to 0 lets the next
     * call through at once, which both methods do after a failed send or fetch.
     */
    @Volatile private var telemetrySentAt: Long = 0L
    @Volatile private var appConfigFetchedAt: Long = 0L
    /**
     * Session start value of the last session whose link check was recorded; recordLinkCheck
     * compares against it so each session is reported at most once.
     */
    @Volatile private var linkRecordedSession: Long = 0L
    /**
     * Telemetry context of the attempt that connect() started. finishConnect takes it and clears
     * it, so later finishConnect calls for the same attempt do nothing.
     */
    @Volatile private var pendingConnect: PendingConnect? = null
    /**
     * Login parked by the device-slot limit until commitPendingLogin or cancelPendingLogin. The
     * token "debug" marks a simulated one that commitLogin and freeLoginSlot never send to the
     * server.
     */
    private var pendingLogin: PendingLogin? = null
    /**
     * Written only on the demo connect path; outside code reads it through connectStartTime.
     */
    internal var _connectStartTime: Long = 0L
    // Automatic failovers done since the last manual reset.
    internal var autoFailovers: Int = 0
    /**
     * connectJob runs connect(). launchConnect, toggleConnect and disconnect cancel it before
     * anything else, so a new attempt replaces a running one instead of running beside it.
     */
    private var connectJob: Job? = null
    /**
     * loadServers skips while this job is active unless forced. refreshAfterRenewal and logout
     * cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Recovery coroutine started by onLinkCheckFailed. launchConnect and disconnect cancel it, so
     * a manual action always wins over a pending failover.
     */
    internal var recoveryJob: Job? = null
    // Location already re-linked once after a failed link check.
    internal var relinkedLocation: Int? = null
    /**
     * Single-flight guard: refreshAfterRenewal returns early while this job is active.
     */
    private var renewJob: Job? = null
    /**
     * Single-flight guard for loadHwidSlots.
     */
    private var slotsJob: Job? = null
    /**
     * Set after NoSubscriptionException, and it picks the no-subscription message when connect
     * fails. Cleared on a successful refresh, on login and on logout.
     */
    @Volatile private var subscriptionMissing = false

    internal val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /**
     * A Channel keeps no current value like a StateFlow, so each request is received once and not
     * replayed to a new collector.
     */
    // CONFLATED merges repeated requests into one pending signal, and receiveAsFlow hands each
    // signal to a single collector.
    private val _startRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * connect() sends one signal here per real (non-demo) attempt, right after setting Connecting.
     */
    val startRequests: Flow<Unit> = _startRequests.receiveAsFlow()

    private val _openDeviceSlots = Channel<Unit>(Channel.CONFLATED)
    /**
     * Sent when diagnoseEmpty first moves into the DeviceLimit issue, and when connect fails while
     * that issue is shown.
     */
    val openDeviceSlots: Flow<Unit> = _openDeviceSlots.receiveAsFlow()

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())
    /**
     * After showSubscription this list starts with AUTO_SERVER, followed by the locations in
     * sortServers order; recomputePings keeps that order and logout empties it.
     */
    val servers: StateFlow<List<ServerDto>> = _servers.asStateFlow()

    // Текущий выбор пользователя: -1 (авто) или конкретный id локации.
    private val _selectedServer = MutableStateFlow<ServerDto?>(null)
    /**
     * Holds AUTO_SERVER, a location entry, or the saved-id placeholder built in init until
     * showSubscription resolves it.
     */
    val selectedServer: StateFlow<ServerDto?> = _selectedServer.asStateFlow()

    /** Subscription profiles by id. */
    private val profiles = ConcurrentHashMap<Int, XrayProfile>()
    /** Servers grouped into locations, keyed by server id; each location carries its node list. */
    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    /** Latency monitor for the server nodes. */
    private val pings = PingMonitor(app, viewModelScope) { recomputePings() }
    val pingsAt: StateFlow<Long?> = pings.updatedAt
    val pinging: StateFlow<Boolean> = pings.measuring
    // Fires each time PingMonitor reports changed results (recomputePings).
    private val _pingUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * extraBufferCapacity 1 with DROP_OLDEST lets tryEmit succeed even with no collector, keeping
     * only the newest signal.
     */
    val pingUpdates: Flow<Unit> = _pingUpdates
    /**
     * The same flow as servers under another name; its value is never null despite the nullable
     * type.
     */
    val availableServers: StateFlow<List<ServerDto>?> = servers

    /**
     * Text notices from the last parsed subscription. Non-empty notices with no profiles mean
     * servers were not issued, which onSubscriptionStatus and connect's failure message both
     * check.
     */
    @Volatile private var subscriptionNotices: List<String> = emptyList()

    /** Problem with the subscription (missing or failed fetch), or null when there is none. */
    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)
    val subscriptionIssue: StateFlow<SubscriptionIssue?> = _subscriptionIssue.asStateFlow()

    private val _hwidSlots = MutableStateFlow<HwidSlotsDto?>(null)
    /**
     * Last fetched device-slot info; null until the first fetch and again after logout.
     */
    val hwidSlots: StateFlow<HwidSlotsDto?> = _hwidSlots.asStateFlow()

    private val _account = MutableStateFlow<UserDto?>(null)
    val account: StateFlow<UserDto?> = _account.asStateFlow()

    /** Devices registered to the current account. */
    private val _devices = MutableStateFlow<List<DeviceDto>>(emptyList())
    val devices: StateFlow<List<DeviceDto>> = _devices.asStateFlow()

    private val _avatar = MutableStateFlow<Bitmap?>(null)
    /**
     * Fetched only while it is null, so refreshAccount downloads the avatar at most once per login
     * unless a download fails.
     */
    val avatar: StateFlow<Bitmap?> = _avatar.asStateFlow()

    // Server picked by auto-selection; cleared on disconnect.
    private val _autoSelectedServer = MutableStateFlow<ServerDto?>(null)
    val autoSelectedServer: StateFlow<ServerDto?> = _autoSelectedServer.asStateFlow()
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Demo.traffic returns non-null stats in demo mode; otherwise the service's live counters are
     * exposed.
     */
    val trafficStats: StateFlow<TrafficStats> = Demo.traffic(app) ?: XrayVpnService.trafficStats

    private val _qrLoginState = MutableStateFlow<QrLoginState>(QrLoginState.Idle)
    /**
     * Moves Idle → LoadingToken → TokenReady, then to Success or Error; stopQrLogin returns it to
     * Idle from any state.
     */
    val qrLoginState: StateFlow<QrLoginState> = _qrLoginState.asStateFlow()

    private val _slotsLoading = MutableStateFlow(false)
    /**
     * True only while a loadHwidSlots request runs; the finally block clears it on success,
     * failure and cancellation.
     */
    val slotsLoading: StateFlow<Boolean> = _slotsLoading.asStateFlow()

    private val _slotsFailed = MutableStateFlow(false)
    /**
     * Reset at the start of each loadHwidSlots request and set when it throws.
     */
    val slotsFailed: StateFlow<Boolean> = _slotsFailed.asStateFlow()

    /**
     * Restored login and split settings are read before the collectors start, so their first
     * emissions already see the saved state.
     */
    init {
        _isLoggedIn.value = apiService.isLoggedIn()
        // The pending logout is flushed on processScope, which is not tied to this ViewModel, so
        // clearing the ViewModel does not cancel it.
        if (apiService.hasPendingLogout()) {
            processScope.launch {
                apiService.flushPendingLogout()
            }
        }
        RemoteConfig.init(app)
        Telemetry.init(app)
        _splitMode.value = vpnPrefs.splitAppsMode
        _splitAppsInclude.value = vpnPrefs.splitAppsInclude
        _splitAppsExclude.value = vpnPrefs.splitAppsExclude
        // associateWith yields one entry per mode, such as EXCLUDE to its stored rules and INCLUDE
        // to its own.
        _siteRules.value = SPLIT_MODES.associateWith { vpnPrefs.siteRules(it) }

        viewModelScope.launch {
            XrayVpnService.session.collect { startedAt ->
                // Without a running session the auto-picked server is stale
                if (startedAt <= 0L) _autoSelectedServer.value = null
            }
        }
        viewModelScope.launch { XrayVpnService.session.collect(ConnectStartCollector(this@MainViewModel)) }
        viewModelScope.launch {
            val errors = ErrorCollector(this@MainViewModel)
            // Each non-null error code is recorded as a failed vpn_err event, flagged auto when
            // Auto is selected, and then handed to ErrorCollector; null codes are ignored.
            XrayVpnService.lastError.collect { code ->
                if (code != null) {
                    Telemetry.recordEvent("vpn_err", "", null, _selectedServer.value?.id == AUTO_SERVER_ID, "fail", detail = code)
                    errors.emit(code)
                }
            }
        }
        viewModelScope.launch {
            // A new link-check generation makes a running recovery stale.
            XrayVpnService.generation.collect(RecoveryCancelCollector(this@MainViewModel))
        }

        viewModelScope.launch { XrayVpnService.linkCheck.collect(LinkCheckCollector(this@MainViewModel)) }
        viewModelScope.launch { NetMonitor.restricted.collect(WhitelistCollector(Ref.ObjectRef(), this@MainViewModel)) }
        // Keeps the previous restricted value so slots reload only on the true-to-false edge.
        // Example: restricted goes true then false while 3 of 3 devices are used and the UI is not
        // logged in, so loadHwidSlots runs. A repeated false, or a drop with free slots, does
        // nothing.
        viewModelScope.launch {
            var was = NetMonitor.restricted.value
            NetMonitor.restricted.collect { now ->
                val cur = _hwidSlots.value
                if (was == true &&
                    now == false &&
                    cur != null &&
                    cur.devices.orEmpty().size >= cur.limit &&
                    !_isLoggedIn.value
                ) {
                    loadHwidSlots()
                }
                was = now
            }
        }

        // -1 restores Auto and a positive id gets a placeholder entry. Zero or another negative
        // value leaves the selection null, so commitLogin or onLoggedIn later pick Auto.
        val savedServerId = apiService.getSelectedServerId()
        if (savedServerId == AUTO_SERVER_ID) {
            _selectedServer.value = AUTO_SERVER
        } else if (savedServerId > 0) {
            // This is a placeholder until the server list loads: countryCode is empty and isPremium
            // is false.
            _selectedServer.value = ServerDto(
                id = savedServerId,
                name = apiService.getSelectedServerName(),
                countryCode = "",
                isPremium = false,
                pingMs = 0.0,
            )
        }
        // Shows the cached subscription at startup so servers appear before any network fetch; it
        // is skipped if profiles were already filled.
        if (apiService.isLoggedIn()) {
            viewModelScope.launch {
                if (profiles.isEmpty()) showSubscription(subscriptions.cached())
            }
        }
    }

    val connectStartTime: Long get() = _connectStartTime

    private fun str(id: Int): String = getApplication<Application>().getString(id)

    /**
     * Returns group 1 of the first match. Example: a link whose path is /abc_12 yields "abc_12".
     * No match or a blank key gives null.
     */
    private fun extractSubKey(input: String): String? {
        val m = SUB_KEY_REGEX.find(input) ?: return null
        return m.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * A subscription link signs in through authBySubKey and the token it returns; any other text
     * is itself the account token. The checks run in this order: Empty, Format, NotFound, Expired,
     * DeviceLimit, Success. Exceptions map through loginProblem, and only cancellation propagates.
     */
    suspend fun signIn(input: String): LoginResult {
        // A queued test result replaces the real sign-in.
        LoginResult.debugNext?.let { forced ->
            LoginResult.debugNext = null
            // A fixed wait so a forced result looks like a real round trip.
            delay(1100)
            // A forced DeviceLimit parks a debug login, so freeLoginSlot and commitPendingLogin
            // can be walked through without touching the server.
            if (forced is LoginResult.DeviceLimit) pendingLogin = PendingLogin("debug", null, null)
            return forced
        }
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return LoginResult.Empty
        val subKey = extractSubKey(trimmed)
        // Input that LoginInput.isForeign rejects ends as Format before any network call; it is
        // told whether a sub key was found.
        if (LoginInput.isForeign(trimmed, subKey != null)) return LoginResult.Format
        try {
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            // The server gets the hardware name plus the user's custom name, falling back to the
            // hardware name.
            val customName = apiService.customDeviceName ?: deviceName
            val pending = if (subKey != null) {
                val r = apiService.authBySubKey(subKey, deviceName, customName)
                if (!r.success) return LoginResult.NotFound
                // A missing token counts as NotFound. The sub URL falls back to the matched link
                // text, and !! holds because subKey came from a match of the same regex on the
                // same string.
                PendingLogin(r.token ?: return LoginResult.NotFound,
                    r.user?.subscriptionUrl ?: SUB_KEY_REGEX.find(trimmed)!!.value, r.user)
            } else {
                val r = apiService.auth(trimmed, deviceName, customName)
                if (!r.success) return LoginResult.NotFound
                PendingLogin(trimmed, r.user?.subscriptionUrl, r.user)
            }
            // An inactive account is committed, so token and account are saved, and then Expired
            // is returned instead of Success.
            pending.user?.let { if (!it.isActive) { commitLogin(pending); return LoginResult.Expired(pending.user) } }
            // The slot lookup is best effort: an 8000 ms timeout or any error gives null, and
            // login then proceeds; only cancellation escapes.
            val slots = try { withTimeoutOrNull(8000) { apiService.hwidSlots(pending.token) } } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
            // Blocks only when slots are full and this device is not one of them. Example: 3 of 3
            // taken by other devices parks the login and returns DeviceLimit. Full with this
            // device registered still succeeds.
            if (slots != null && slots.full && !slots.thisDeviceRegistered) {
                pendingLogin = pending; return LoginResult.DeviceLimit(slots)
            }
            commitLogin(pending)
            return LoginResult.Success(pending.user, slots)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "sign in failed: ${e.message}")
            return loginProblem(e)
        }
    }

    /**
     * Example mappings: throttled with retryAfter 1200 gives Rate(600), 0 gives Rate(1), none
     * gives Rate(30); 426 or update_required gives Outdated; 404 gives NotFound; 502 gives
     * Server("502 · auth"). A non-API failure or code 0 gives Offline without a network, otherwise
     * the no-answer text.
     */
    private fun loginProblem(e: Exception): LoginResult {
        val api = e as? ApiException
        if (api?.isThrottled == true) {
            val sec = api.retryAfterSec?.toInt() ?: 30
            return LoginResult.Rate(sec.coerceIn(1, 600))
        }
        if (api?.code == 426 || api?.error == "update_required") return LoginResult.Outdated
        if (api != null && api.code in 400..499) return LoginResult.NotFound
        if (api != null && api.code > 0) return LoginResult.Server("${api.code} \u00b7 auth")
        if (!hasNetwork()) return LoginResult.Offline
        return LoginResult.Server(str(com.zenvifen.vpn.R.string.login_code_no_answer))
    }

    /**
     * A missing ConnectivityManager counts as online. No active network, or no capabilities for
     * it, counts as offline. Otherwise the network's INTERNET capability decides.
     */
    fun hasNetwork(): Boolean {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Saves credentials, fills the account, picks Auto when nothing is selected, and forces a
     * server reload. _isLoggedIn is not set here; enterApp sets it. The debug token returns before
     * any of this, so nothing is stored.
     */
    private fun commitLogin(p: PendingLogin) {
        if (p.token == "debug") return
        apiService.saveToken(p.token)
        apiService.saveSubscriptionUrl(p.subUrl)
        p.user?.let { _account.value = it }
        subscriptionMissing = false
        if (_selectedServer.value == null) {
            selectServer(AUTO_SERVER)
        }
        loadServers(force = true)
    }

    fun enterApp() { if (apiService.isLoggedIn()) _isLoggedIn.value = true }
    /**
     * Fresh slot list for the parked login; no parked login or any failure gives null.
     */
    suspend fun loginSlots(): HwidSlotsDto? = pendingLogin?.let {
        runCatching { apiService.hwidSlots(it.token) }.getOrNull()
    }

    fun cancelPendingLogin() { pendingLogin = null }

    // Frees an HWID slot with the pending login's token; the "debug" token only simulates it.
    suspend fun freeLoginSlot(hwid: String): Boolean {
        // Needs a parked login; without one it returns false and makes no call.
        val p = pendingLogin ?: return false
        if (p.token == "debug") { delay(600); return true }
        return try { apiService.freeHwidSlot(hwid, p.token) } catch (e: CancellationException) { throw e } catch (e: Throwable) { false }
    }

    /** Commits the pending login and returns its user, or null if there is none. */
    fun commitPendingLogin(): UserDto? {
        // pendingLogin is cleared before commitLogin, so a second call returns null instead of
        // committing twice.
        val p = pendingLogin ?: return null
        pendingLogin = null
        commitLogin(p)
        return p.user
    }

    /**
     * An unknown or null code falls back to the generic invalid-key message.
     */
    private fun loginErrorText(code: String?): String = when (code) {
        "user_not_found" -> str(R.string.login_user_not_found)
        "sub_key_required", "invalid_sub_key" -> str(R.string.login_bad_sub_link)
        else -> getApplication<Application>().getString(R.string.error_invalid_key)
    }

    /** Logs in with the sub key if [token] contains a sub link; otherwise [token] is used as the account key. */
    suspend fun login(token: String): Result<Unit> {
        // Result-based login. Unlike signIn, it rejects an inactive account without saving the
        // token and does not check device slots. Success goes through onLoggedIn, which sets
        // isLoggedIn at once.
        val subKey = extractSubKey(token)
        // The !! holds because extractSubKey just found a match in the same string.
        return if (subKey != null) loginWithSubKey(subKey, SUB_KEY_REGEX.find(token)!!.value)
        else try {
            val hwid  = "${Build.MANUFACTURER} ${Build.MODEL}"
            val devName = apiService.getCustomDeviceName() ?: hwid
            val res = apiService.auth(token, hwid, devName)
            if (res.success) {
                if (res.user != null && !res.user.isActive) {
                    return Result.failure(Exception(str(R.string.login_no_subscription)))
                }
                apiService.saveToken(token)
                apiService.saveSubscriptionUrl(res.user?.subscriptionUrl)
                onLoggedIn()
                Result.success(Unit)
            } else {
                Result.failure(Exception(loginErrorText(res.error)))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // loginErrorText(e) turns the exception into user text, and the Result carries that
            // text as its message.
            Result.failure(Exception(loginErrorText(e)))
        }
    }

    /**
     * Maps a login failure to a localized message.
     *  - [ApiException] with a 4xx code that isn't throttled: the server's own error code drives the message.
     *  - other [ApiException]: a generic login failure.
     *  - other [Exception]: wrapped in a network error.
     */
    private fun loginErrorText(e: Exception): String = when (e) {
        is ApiException -> if (e.code in 400..499 && !e.isThrottled) {
            // Server error code, or the exception message when there is none.
            loginErrorText(e.error ?: e.message)
        } else {
            str(R.string.login_failed)  // throttles and other codes: neutral message
        }
        else -> getApplication<Application>().getString(R.string.error_network, e.message ?: "")
    }

    /**
     * A success without a token is treated as failure with the invalid_sub_key text.
     */
    private suspend fun loginWithSubKey(subKey: String, subUrl: String): Result<Unit> {
        return try {
            val hwid  = "${Build.MANUFACTURER} ${Build.MODEL}"
            val devName = apiService.getCustomDeviceName() ?: hwid
            val res = apiService.authBySubKey(subKey, hwid, devName)
            val token = res.token
            if (res.success && token != null) {
                if (res.user != null && !res.user.isActive) {
                    return Result.failure(Exception(str(R.string.login_no_subscription)))
                }
                apiService.saveToken(token)
                // The server's subscription URL wins, and the matched link is used only when the
                // account has none.
                val resolvedSubUrl = res.user?.subscriptionUrl ?: subUrl
                apiService.saveSubscriptionUrl(resolvedSubUrl)
                onLoggedIn()
                Result.success(Unit)
            } else {
                Result.failure(Exception(loginErrorText(res.error ?: "invalid_sub_key")))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-throttled 4xx: map the server's error code, treating a missing one as a bad sub link.
            val message = (e as? ApiException)?.let {
                if (it.code in 400..499 && !it.isThrottled) {
                    loginErrorText(it.error ?: "invalid_sub_key")
                } else {
                    loginErrorText(e)
                }
            } ?: loginErrorText(e)
            Result.failure(Exception(message))
        }
    }

    /**
     * Same steps as commitLogin, plus setting _isLoggedIn at once; it saves no token, because the
     * callers already did.
     */
    private fun onLoggedIn() {
        _isLoggedIn.value = true
        subscriptionMissing = false
        if (_selectedServer.value == null) selectServer(AUTO_SERVER)
        loadServers(force = true)
    }

    /** Renames this device on the server and saves the name locally. */
    suspend fun renameDevice(newName: String): Result<Unit> {
        // The name is saved locally only after the server accepts it; a false reply becomes a
        // failure with the rename-failed text.
        return try {
            val ok = apiService.renameDevice(newName)
            if (ok) {
                apiService.saveCustomDeviceName(newName)
                Result.success(Unit)
            } else {
                Result.failure(Exception(getApplication<Application>().getString(R.string.error_rename_failed)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Cancelling the previous polling job keeps only one QR session alive. If the request token
     * can't be fetched, the state ends in Error and polling never starts.
     */
    fun startQrLogin() {
        _qrLoginState.value = QrLoginState.LoadingToken
        qrPollingJob?.cancel()
        qrPollingJob = viewModelScope.launch {
            val reqToken = try {
                apiService.requestQrAuth().getOrThrow()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _qrLoginState.value = QrLoginState.Error(str(R.string.qr_token_failed))
                return@launch
            }
            _qrLoginState.value = QrLoginState.TokenReady(reqToken)
            pollQr(reqToken)
        }
    }

    fun stopQrLogin() {
        qrPollingJob?.cancel()
        _qrLoginState.value = QrLoginState.Idle
    }

    /**
     * Polls every QR_LOGIN_POLL_INTERVAL_MS (2 s) until the server returns a token. The isActive
     * check ends the loop between polls after stopQrLogin cancels the job. Any poll error ends in
     * Error; a found token then goes through login().
     */
    private suspend fun pollQr(reqToken: String) {
        val token = try {
            var found: String?
            while (true) {
                if (!currentCoroutineContext().isActive) return
                found = apiService.pollQrAuth(reqToken).getOrThrow()
                if (found != null) break
                delay(QR_LOGIN_POLL_INTERVAL_MS)
            }
            // found is non-null here, because the loop ends only by break after a non-null result
            // or by return.
            found
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _qrLoginState.value = QrLoginState.Error(str(R.string.qr_poll_failed)); return
        }
        try {
            login(token)
                .onSuccess { _qrLoginState.value = QrLoginState.Success }
                .onFailure { _qrLoginState.value = QrLoginState.Error(it.message ?: str(R.string.login_failed)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _qrLoginState.value = QrLoginState.Error(str(R.string.qr_poll_failed))
        }
    }

    // --- Аккаунт / подписка ---

    /** Подтянуть удалённый конфиг, если устарел. */
    fun refreshAppConfig() {
        // Example: calls at time t and t + 5 min fetch once, because the interval is 10 min. A
        // null reply resets the stamp so the next call fetches again.
        val now = System.currentTimeMillis()
        if (now - appConfigFetchedAt < APP_CONFIG_MIN_INTERVAL_MS) return
        appConfigFetchedAt = now
        viewModelScope.launch {
            val json = apiService.getAppConfig()
            if (json == null) { appConfigFetchedAt = 0; return@launch }
            // RemoteConfig.apply reports whether anything was applied; only then is the new
            // version logged.
            if (RemoteConfig.apply(getApplication(), json)) Log.i(TAG, "app config applied, version ${RemoteConfig.current.version}")
        }
    }

    /**
     * Also fires the throttled config and telemetry refreshes. Status, avatar and devices run one
     * after another in one coroutine, and each failure is logged without stopping the next step.
     */
    fun refreshAccount(force: Boolean = false) {
        refreshAppConfig()
        sendTelemetry()
        viewModelScope.launch {
            runCatching { apiService.getStatus() }.onSuccess { status ->
                status.user?.let { fresh ->
                    val previous = _account.value
                    _account.value = fresh
                    // Each fresh status overwrites the stored subscription URL, keeping it in step
                    // with the account.
                    apiService.saveSubscriptionUrl(fresh.subscriptionUrl)
                    onSubscriptionStatus(previous, fresh)
                }
            }.onFailure { Log.w(TAG, "status failed: ${it.message}") }

            // Null bytes or a failed decode leave the avatar null, so the next refresh tries
            // again.
            if (_avatar.value == null) {
                runCatching {
                    apiService.downloadAvatar()?.let { bytes ->
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }.onSuccess { bitmap -> bitmap?.let { _avatar.value = it } }
            }

            // The device list is reloaded only on a forced refresh.
            if (force) {
                runCatching { apiService.getDevices() }.onSuccess { _devices.value = it }
                    .onFailure { Log.w(TAG, "devices failed: ${it.message}") }
            }
        }
    }

    /** Статус подписки известен (daysLeft >= 0), а сама она не активна. */
    fun isSubscriptionExpired(): Boolean {
        // Example: daysLeft -1 gives false whatever the flag, since the status is unknown;
        // daysLeft 0 with an inactive subscription gives true.
        val user = _account.value ?: return false
        return user.daysLeft >= 0 && !user.isSubscriptionActive
    }

    /** Реакция на статус подписки: рвать VPN при истечении, подтянуть серверы при продлении. */
    private fun onSubscriptionStatus(previous: UserDto?, now: UserDto) {
        // Отрицательный daysLeft: ничего не делаем.
        if (now.daysLeft < 0) return

        if (!now.isSubscriptionActive) {
            // Подписка неактивна: забыть последний профиль и отключить VPN, если он поднят.
            vpnPrefs.setLastProfile(null)
            val state = _vpnState.value
            // Active states and a live service session both count, since _vpnState can differ from
            // what the service runs.
            val connecting = state is VpnState.Connected ||
                state is VpnState.Connecting ||
                state is VpnState.Preparing
            if (connecting || XrayVpnService.session.value > 0) {
                Log.i(TAG, "subscription expired — disconnecting")
                disconnect()
            }
            return
        }

        // Подписка активна: если раньше она была истёкшей или серверов нет (есть уведомления
        // подписки, но это не лимит устройств) — заново подтянуть серверы.
        val wasExpired = previous != null && previous.daysLeft >= 0 && !previous.isSubscriptionActive
        val needServers = profiles.isEmpty() && subscriptionNotices.isNotEmpty() &&
            _subscriptionIssue.value !is SubscriptionIssue.DeviceLimit
        if (wasExpired || needServers) refreshAfterRenewal()
    }

    /**
     * Single flight; it cancels loadJob so the regular load doesn't fetch in parallel. At most 4
     * fetches with 3 s waits between them, 9 s of waiting in all. It stops early once logged out,
     * and when servers appear old pings are dropped and every node is re-measured.
     */
    private fun refreshAfterRenewal() {
        if (renewJob?.isActive == true) return
        renewJob = viewModelScope.launch {
            loadJob?.cancel()
            // Up to 4 attempts, 3 s apart, until servers appear.
            for (attempt in 0 until RENEW_ATTEMPTS) {
                if (attempt > 0) delay(RENEW_RETRY_MS)
                if (!apiService.isLoggedIn) return@launch
                // Stamped before each fetch so the 60 s throttle in loadServers counts it.
                lastSubscriptionFetchAt = System.currentTimeMillis()
                refreshSubscription()
                if (profiles.isNotEmpty()) break
            }
            if (profiles.isEmpty()) return@launch
            Log.i(TAG, "subscription renewed: ${profiles.size} servers")
            pings.clear()
            pings.refresh(nodeGroups(), force = true)
        }
    }

    /** Sends a telemetry report while logged in; the selected auto server is reported as "AUTO". */
    fun sendTelemetry() {
        // Skipped while logged out. The stamp is set before the coroutine starts, so a second call
        // within 10 minutes is skipped even while the first is still sending.
        if (!apiService.isLoggedIn) return
        val now = System.currentTimeMillis()
        // Send at most every 10 minutes.
        if (now - telemetrySentAt < TELEMETRY_MIN_INTERVAL_MS) return
        telemetrySentAt = now

        viewModelScope.launch {
            val samples = Telemetry.take()
            val srv = _selectedServer.value
            // Example: a selected location in country "de" becomes "DE:" plus Telemetry.kindName
            // of its kind; a selection with no known location sends an empty label.
            val serverLabel = when {
                srv == null -> ""
                srv.id == AUTO_SERVER_ID -> "AUTO"
                else -> locations[srv.id]
                    ?.let { "${it.countryCode.uppercase()}:${Telemetry.kindName(it.kind)}" }
                    ?: ""
            }
            val report = Telemetry.buildReport(
                context = getApplication(),
                batch = samples,
                hwid = apiService.deviceId,
                vpnOn = XrayVpnService.session.value > 0L,
                location = serverLabel,
                ip = apiService.publicIp(),
                whitelist = NetMonitor.recentState(),
            )
            // Put the batch back if sending failed.
            val ok = apiService.sendTelemetry(report)
            if (!ok) {
                Telemetry.restore(samples)
                // Let the next call retry right away.
                telemetrySentAt = 0L
            }
        }
    }

    /**
     * Revokes a device by numeric ID. On success the device is dropped from the
     * device list and the account is refreshed.
     */
    suspend fun revokeDevice(deviceId: Int): Boolean {
        // Any exception counts as not revoked. On success the device is removed locally first,
        // because refreshAccount without force does not reload devices.
        val revoked = runCatching { apiService.revokeDevice(deviceId) }.getOrDefault(false)
        if (revoked) {
            _devices.value = _devices.value.filterNot { it.id == deviceId }
            refreshAccount()
        }
        return revoked
    }

    /**
     * Shows cached data first, pings the already known nodes, then fetches from the network if
     * forced, empty, or 60 s or more since the last fetch. Example: unforced calls 30 s apart
     * fetch once but both refresh pings. A non-forced call while a load is running returns at
     * once; a forced one starts another.
     */
    fun loadServers(force: Boolean = false) {
        if (loadJob?.isActive == true && !force) return
        loadJob = viewModelScope.launch {
            if (profiles.isEmpty()) showSubscription(subscriptions.cached())

            // Measure the servers already known before the subscription download.
            pings.refresh(nodeGroups(), force = force)

            val now = System.currentTimeMillis()
            if (force || profiles.isEmpty() || now - lastSubscriptionFetchAt >= SUBSCRIPTION_REFRESH_MIN_INTERVAL_MS) {
                lastSubscriptionFetchAt = now
                refreshSubscription()
                pings.refresh(nodeGroups(), force = false)
            }
        }
    }

    /** Server groups to measure: the node list of each location. */
    private fun nodeGroups(): List<List<XrayProfile>> = locations.values.map { it.nodes }

    /**
     * Outcomes go to _subscriptionIssue instead of being thrown; only cancellation propagates.
     * Issues are set only while no profiles are shown, so a failed refresh keeps old servers
     * visible. 401 or 403 logs out. Other errors reset lastSubscriptionFetchAt so the next
     * loadServers fetches again; an ApiException does not reset it.
     */
    private suspend fun refreshSubscription() {
        try {
            val parsed = subscriptions.refresh()
            subscriptionMissing = false
            showSubscription(parsed)
            Log.i("MainViewModel", "subscription: ${parsed.profiles.size} servers, ${parsed.notices.size} notices")
            // With no usable servers, find out why.
            if (profiles.isEmpty()) {
                diagnoseEmpty(parsed.notices)
            } else {
                _subscriptionIssue.value = null
            }
        } catch (noSub: NoSubscriptionException) {
            Log.w("MainViewModel", "user has no VLESS subscription")
            subscriptionMissing = true
            if (profiles.isEmpty()) _subscriptionIssue.value = SubscriptionIssue.Missing
        } catch (e: ApiException) {
            Log.w("MainViewModel", "subscription refresh failed: HTTP ${e.code}")
            when (e.code) {
                401, 403 -> {
                    // Access was revoked: tell the user and log out.
                    FoxToast.show(getApplication(), R.string.error_device_disabled)
                    logout()
                }
                else -> {
                    if (profiles.isEmpty()) {
                        _subscriptionIssue.value = SubscriptionIssue.Failed("HTTP ${e.code}")
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "subscription refresh failed: ${e.message}")
            lastSubscriptionFetchAt = 0L
            if (profiles.isEmpty()) {
                _subscriptionIssue.value = SubscriptionIssue.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    // 订阅为空时诊断原因；名额还有空位且本设备未绑定时，先重刷一次订阅
    private suspend fun diagnoseEmpty(notices: List<String>, retryIfFree: Boolean = true) {
        // Slots are fetched to tell a device limit from other causes of an empty subscription; a
        // failed fetch hands null to SubscriptionIssue.diagnose.
        val slots = try {
            apiService.hwidSlots()
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) {
            Log.w(TAG, "hwid slots failed: ${e.message}")
            null
        }

        if (slots != null) _hwidSlots.value = slots

        // A free slot with this device unregistered means binding may now succeed, so the
        // subscription is refreshed once. Example: limit 3, 2 devices, not registered gives a
        // retry. A retry that throws falls through to diagnosis with the first notices.
        if (retryIfFree && slots != null && !slots.full && !slots.thisDeviceRegistered) {
            val currentDevices = slots.devices ?: emptyList()
            if (currentDevices.size < slots.limit) {
                val retried = try {
                    subscriptions.refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                if (retried != null) {
                    showSubscription(retried)
                    Log.i(TAG, "hwid slots free after limit sync — subscription retried: ${retried.profiles.size} servers")
                    // 重试后仍空，把诊断结果走完(避开无限递归已有 retryIfFree=false 护栏)
                    if (profiles.isEmpty()) diagnoseEmpty(retried.notices, retryIfFree = false)
                    else _subscriptionIssue.value = null
                    return
                }
            }
        }
        val issue = SubscriptionIssue.diagnose(notices, slots, _account.value)
        // Checked before overwriting, so device slots open only on entering DeviceLimit and not on
        // every refresh that finds it again.
        val wasDeviceLimited = _subscriptionIssue.value is SubscriptionIssue.DeviceLimit
        _subscriptionIssue.value = issue
        slots?.let {
            Log.i(TAG, "hwid slots: ${it.devices?.size ?: 0}/${it.limit}, registered=${it.thisDeviceRegistered}, full=${it.full}")
        }
        if (issue is SubscriptionIssue.DeviceLimit && !wasDeviceLimited) {
            _openDeviceSlots.trySend(Unit)
        }
    }

    /**
     * The issue is cleared at once for the UI; refreshSubscription sets a new one if the problem
     * persists.
     */
    fun retrySubscription() {
        _subscriptionIssue.value = null
        viewModelScope.launch {
            lastSubscriptionFetchAt = System.currentTimeMillis()
            refreshSubscription()
            if (profiles.isNotEmpty()) pings.refresh(nodeGroups(), force = true)
        }
    }

    /**
     * Single flight. On failure the previous slot data stays and only slotsFailed is raised.
     */
    fun loadHwidSlots() {
        if (slotsJob?.isActive == true) return
        _slotsLoading.value = true
        _slotsFailed.value = false
        slotsJob = viewModelScope.launch {
            try {
                _hwidSlots.value = apiService.hwidSlots()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "hwid slots failed: ${e.message}")
                _slotsFailed.value = true
            } finally {
                _slotsLoading.value = false
            }
        }
    }

    /** 踢掉一台设备释放名额，成功返回 true 并刷新列表；兼刷订阅——刚释放的名额让本设备终于绑上，自动恢复服务 */
    suspend fun freeHwidSlot(slot: HwidSlotDto): Boolean {
        // A thrown error or a false reply returns false and changes nothing locally.
        val ok = try {
            apiService.freeHwidSlot(slot.hwid)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) {
            Log.w(TAG, "free hwid slot failed: ${e.message}")
            return false
        }
        if (!ok) return false
        Log.i(TAG, "hwid slot freed: ${slot.name} ${slot.app}")
        val cur = _hwidSlots.value
        if (cur != null) {
            // The freed device is removed at once and this device marked unregistered;
            // loadHwidSlots below replaces this with server data.
            _hwidSlots.value = cur.copy(devices = (cur.devices ?: emptyList()).filterNot { it.hwid == slot.hwid }, thisDeviceRegistered = false)
        }
        // Pings are forced only when the refresh turned an empty list into servers.
        val wasEmpty = profiles.isEmpty()
        lastSubscriptionFetchAt = System.currentTimeMillis()
        refreshSubscription()
        loadHwidSlots()
        if (wasEmpty && profiles.isNotEmpty()) pings.refresh(nodeGroups(), force = true)
        return true
    }

    /**
     * Replaces profiles, notices, locations and the ServerDto list from one parse, re-resolves the
     * selection, remaps stored ids and refreshes the stored last profile. A parse with neither
     * profiles nor notices, or a logged-out state, changes nothing.
     */
    private fun showSubscription(parsed: ParsedSubscription) {
        // Nothing parsed: returning keeps the current lists instead of blanking them.
        if (parsed.profiles.isEmpty() && parsed.notices.isEmpty()) {
            return
        }

        // A result arriving after logout must not refill the cleared state.
        if (!apiService.isLoggedIn()) return

        profiles.clear()
        parsed.profiles.forEach { profiles[it.id] = it }
        subscriptionNotices = parsed.notices
        // pings.retain is given only the current profile ids, so results for removed nodes go
        // away.
        pings.retain(profiles.keys)

        val grouped = Locations.group(parsed.profiles)
        locations.clear()
        grouped.forEach { locations[it.id] = it }

        // sortOrder keeps the order from Locations.group. isPremium marks ANTIJAM and isGaming
        // marks GAMING, and the ping fields come from current measurements.
        val available = grouped.mapIndexed { index, location ->
            ServerDto(
                id = location.id,
                name = locationName(location),
                countryCode = location.countryCode,
                isPremium = location.kind == NodeKind.ANTIJAM,
                pingMs = locationPing(location),
                sortOrder = index,
                isGaming = location.kind == NodeKind.GAMING,
                nodeCount = location.nodes.size,
                pingPending = locationPending(location),
                city = locationCity(location),
            )
        }

        _servers.value = listOf(AUTO_SERVER) + sortServers(available)

        val savedId = apiService.getSelectedServerId()
        // Example: a saved id of 12 that is a location picks that entry. A saved id of 40 that is
        // a node inside location 12 picks location 12's entry. Anything else falls back to Auto.
        val resolved = available.find { it.id == savedId }
            ?: grouped.firstOrNull { location -> location.nodes.any { it.id == savedId } }
                ?.let { location -> available.first { it.id == location.id } }
        _selectedServer.value = if (savedId == AUTO_SERVER_ID) AUTO_SERVER else resolved ?: AUTO_SERVER

        // Persist the resolved selection when it differs from the stored id.
        _selectedServer.value?.let { selected ->
            if (selected.id != savedId) {
                apiService.saveSelectedServer(selected.id, selected.name)
            }
        }

        // Runs after the new locations are known, since the remap is built from their node lists.
        migrateNodeIds(grouped)

        // Keep the stored last profile pointed at the last connected location.
        val lastId = apiService.getLastConnectedServerId()
        // A stored last profile is rebuilt from the new location data; a cleared one stays
        // cleared.
        locations[lastId]?.let { location ->
            if (vpnPrefs.getLastProfile() != null) {
                vpnPrefs.setLastProfile(locationProfile(location))
            }
        }
    }

    /**
     * Maps every node id to its location id and rewrites favourites and the auto-select exclusions
     * with it. Example: exclusions {"17", "x"} with node 17 in location 3 become {"3", "x"}.
     * Non-numeric and unknown ids stay as they are, and prefs are written only when something
     * changed.
     */
    private fun migrateNodeIds(grouped: List<XrayLocation>) {
        val remap = grouped
            .flatMap { location -> location.nodes.map { it.id to location.id } }
            .toMap()
        if (remap.isEmpty()) return

        val ctx = getApplication<Application>()

        FavoriteServers.remap(ctx) { id -> remap[id] ?: id }

        val disabled = apiService.getDisabledAutoSelectServers()
        val remapped = disabled.map { raw -> raw.toIntOrNull()?.let { remap[it] }?.toString() ?: raw }.toSet()
        if (remapped != disabled) apiService.saveDisabledAutoSelectServers(remapped)
    }

    /**
     * A country code that is not two letters uses fallbackName; otherwise the name is localized
     * for the first configured locale.
     */
    private fun locationName(loc: XrayLocation): String {
        if (loc.countryCode.length != 2) return loc.fallbackName
        val app = getApplication<Application>()
        val locale = app.resources.configuration.locales[0]
            ?: Locale.getDefault()
        return ServerFormat.countryName(loc.countryCode, locale)
    }

    /**
     * Uses the smallest positive result across the nodes. Examples: [null, 120, 90] gives 90.0;
     * all FAILED gives PING_DEAD; [null, FAILED] gives 0.0, meaning unknown. A location with no
     * nodes gives PING_DEAD, because all() on an empty list is true.
     */
    private fun locationPing(loc: XrayLocation): Double {
        val winner = loc.nodes.mapNotNull { pings.displayResult(it.id) }
            .filter { it > 0L }
            .minOrNull()
        if (winner != null) return winner.toDouble()
        return when {
            loc.nodes.all { pings.displayResult(it.id) == PingMonitor.FAILED } -> PING_DEAD
            else -> 0.0
        }
    }

    /**
     * Pending means a measurement is awaited and no node has a positive result yet. Example: one
     * node awaiting and the others null gives true; once any node shows 50 it gives false.
     */
    private fun locationPending(loc: XrayLocation): Boolean {
        if (loc.nodes.none { pings.isAwaiting(it.id) }) return false
        return loc.nodes.all { (pings.displayResult(it.id) ?: 0L) <= 0L }
    }

    /**
     * Uses the raw result rather than the display one. Unknown locations and locations without a
     * positive result give null.
     */
    private fun connectPing(serverId: Int): Long? =
        locations[serverId]?.nodes
            ?.mapNotNull { pings.result(it.id) }
            ?.filter { it > 0L }
            ?.minOrNull()

    /**
     * An unknown location is never dead. A known one is dead only when every node is, and one with
     * no nodes counts as dead.
     */
    private fun isLocationDead(serverId: Int): Boolean {
        val nodes = locations[serverId]?.nodes ?: return false
        return nodes.all { pings.isDead(it.id) }
    }

    /**
     * Example: ["Paris", "Paris"] gives Paris; ["Paris", "Lyon"] gives null; no cities gives null.
     */
    private fun locationCity(loc: XrayLocation): String? =
        loc.nodes.mapNotNull { it.city }.distinct().singleOrNull()

    // Measured nodes first, then unmeasured ones, failed ones last.
    private fun nodesByPing(loc: XrayLocation): List<XrayProfile> =
        loc.nodes.sortedBy { node ->
            val ping = pings.result(node.id)
            // Example: results {a: null, b: 50, c: -1} sort as b, a, c. sortedBy is stable, so
            // equal keys keep subscription order.
            when {
                ping == null -> Long.MAX_VALUE / 2
                ping <= 0L -> Long.MAX_VALUE
                else -> ping
            }
        }

    /**
     * Called by PingMonitor whenever results change; it rewrites only the entries whose ping or
     * pending flag changed and then signals pingUpdates.
     */
    private fun recomputePings() {
        fun withPing(server: ServerDto): ServerDto {
            val location = locations[server.id] ?: return server
            val ping = locationPing(location)
            val pending = locationPending(location)
            return if (ping != server.pingMs || pending != server.pingPending) {
                server.copy(pingMs = ping, pingPending = pending)
            } else {
                server
            }
        }

        while (true) {
            val current = _servers.value
            val updated = current.map { withPing(it) }
            // compareAndSet fails if another writer replaced the list after it was read, and the
            // loop then recomputes from the new list. An unchanged result breaks without writing.
            if (updated == current || _servers.compareAndSet(current, updated)) break
        }
        _selectedServer.value?.let { selected ->
            val updated = withPing(selected)
            if (updated != selected) {
                _selectedServer.value = updated
            }
        }
        // The server picked by Auto gets the same refresh, so its shown ping matches the list
        // entry.
        _autoSelectedServer.value?.let { auto ->
            val updated = withPing(auto)
            if (updated != auto) {
                _autoSelectedServer.value = updated
            }
        }
        _pingUpdates.tryEmit(Unit)
    }

    /**
     * Leaves out Auto, ids without a location, gaming servers, countries excluded by remote config
     * (matched against the upper-cased code) and ids the user disabled. showAll keeps the disabled
     * ones.
     */
    fun autoCandidates(showAll: Boolean = false): List<ServerDto> {
        val excluded = RemoteConfig.current.autoExcludedCountries
        val disabled = if (showAll) emptySet() else apiService.getDisabledAutoSelectServers()
        return _servers.value.filter {
            it.id != AUTO_SERVER_ID && locations.containsKey(it.id) && !it.isGaming
                && it.countryCode.uppercase() !in excluded && it.id.toString() !in disabled
        }
    }

    /**
     * Always stores the choice. While connected or connecting, it reconnects unless nothing new
     * was chosen.
     */
    fun selectServer(server: ServerDto) {
        val previous = _selectedServer.value
        _selectedServer.value = server
        apiService.saveSelectedServer(server.id, server.name)
        if (server.id != AUTO_SERVER_ID) {
            _autoSelectedServer.value = null
        }

        when (_vpnState.value) {
            is VpnState.Connected, is VpnState.Connecting, is VpnState.Preparing -> {
                // Example: connected to location 5 through Auto, the user then picks 5. That is
                // redundant, so there is no reconnect even though the selection changes.
                val sessionServerId = apiService.getLastConnectedServerId()
                // The same server as before: nothing new was chosen.
                val unchanged = previous?.id == server.id
                // The server the current session already uses.
                val redundant = server.id != AUTO_SERVER_ID && server.id == sessionServerId
                if (!unchanged && !redundant) {
                    autoFailovers = 0
                    relinkedLocation = null
                    launchConnect()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Toggles off while connecting or connected; otherwise starts a fresh attempt with failover
     * counters reset.
     */
    fun toggleConnect() {
        val liveSession = XrayVpnService.session.value > 0
        when (_vpnState.value) {
            is VpnState.Connected, is VpnState.Connecting, is VpnState.Preparing -> {
                connectJob?.cancel()
                disconnect()
            }

            else -> {
                // The state says inactive but the service still has a session: the toggle
                // disconnects, to match the running tunnel.
                if (liveSession) {
                    connectJob?.cancel()
                    disconnect()
                    return
                }
                // An expired subscription blocks connecting silently; no message is shown here.
                if (isSubscriptionExpired()) {
                    return
                }
                autoFailovers = 0
                relinkedLocation = null
                launchConnect()
            }
        }
    }

    /**
     * Every connect goes through here, so a running recovery or connect is cancelled before the
     * new one starts.
     */
    private fun launchConnect() {
        recoveryJob?.cancel()
        connectJob?.cancel()
        connectJob = viewModelScope.launch { connect() }
    }

    /**
     * Example: a session running since value 123 restores Connected(123); session 0 gives Error.
     */
    private fun failConnect() {
        val sessionStart = XrayVpnService.session.value
        _vpnState.value = if (sessionStart > 0) VpnState.Connected(sessionStart) else VpnState.Error
    }

    /**
     * ms is measured with elapsedRealtime, the same clock as PendingConnect.startedAt, so
     * wall-clock changes don't skew it.
     */
    internal fun finishConnect(result: String, detail: String = "") {
        val p = pendingConnect ?: return
        pendingConnect = null
        Telemetry.recordEvent(
            type = "connect", country = p.country, kind = p.kind,
            auto = p.auto, result = result,
            ms = android.os.SystemClock.elapsedRealtime() - p.startedAt,
            detail = detail,
        )
    }

    // Records the link check result once per VPN session.
    internal fun recordLinkCheck(ok: Boolean) {
        // Needs a live session that has not been recorded yet, and a known connected location.
        val session = XrayVpnService.session.value
        if (session <= 0 || session == linkRecordedSession) return
        linkRecordedSession = session
        val location = locations[apiService.lastConnectedServerId] ?: return
        Telemetry.recordEvent(
            type = "link", country = location.countryCode, kind = location.kind,
            auto = _selectedServer.value?.id == AUTO_SERVER_ID,
            result = if (ok) "ok" else "fail",
        )
    }

    /**
     * Loads servers if needed, resolves Auto or the manual pick, builds the location profile and
     * stores it, then signals the service start. In demo mode it fakes the connection instead.
     * Failures leave through failConnect with a message and a telemetry event.
     */
    private suspend fun connect() {
        val selected = _selectedServer.value ?: return
        // On a first connect with no servers, it shows Preparing, tries the cache and then the
        // network.
        if (profiles.isEmpty()) {
            _vpnState.value = VpnState.Preparing
            val cached = subscriptions.cached()
            showSubscription(cached)
            if (profiles.isEmpty()) refreshSubscription()
        }

        // The auto entry and servers without a known location go through automatic selection.
        val isAuto = selected.id == AUTO_SERVER_ID || !locations.containsKey(selected.id)
        // resolveManual returns null only after it has reported the failure itself, so connect
        // just returns.
        val resolved = if (isAuto) resolveAuto() else (resolveManual(selected) ?: return)
        _autoSelectedServer.value = if (isAuto) resolved else null
        val location = resolved?.let { locations[it.id] }
        val profile = location?.let { locationProfile(it) }
        if (resolved == null || profile == null) {
            failConnect()
            val ctx = getApplication<Application>()

            val account = _account.value
            // Example: deviceCount 3 with deviceLimit 3 is a limit; a deviceLimit of 0 never is.
            val deviceLimit = account != null && account.deviceLimit > 0 && account.deviceCount >= account.deviceLimit
            val hwidLimit = _subscriptionIssue.value is SubscriptionIssue.DeviceLimit
            // Conflated channel, so trySend does not suspend the connect flow.
            if (hwidLimit) _openDeviceSlots.trySend(Unit)
            // The first matching cause wins: no subscription, then full device slots, then
            // notices, then the account device limit, else no servers.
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

        // Stored before the start signal. showSubscription later keeps this stored profile in step
        // with the last connected location.
        vpnPrefs.setLastProfile(profile)
        apiService.saveLastConnectedServerId(resolved.id)
        apiService.saveLastConnectedServerInfo(resolved.name, resolved.countryCode)
        pendingConnect = location?.let {
            PendingConnect(it.countryCode, it.kind, isAuto, android.os.SystemClock.elapsedRealtime())
        }
        _vpnState.value = VpnState.Connecting
        // Demo mode: no start signal; after 900 ms the state turns Connected and the attempt is
        // recorded as ok.
        if (!Demo.isOn(getApplication())) {
            _startRequests.trySend(Unit)
            return
        }
        kotlinx.coroutines.delay(900)
        _connectStartTime = System.currentTimeMillis()
        _vpnState.value = VpnState.Connected(_connectStartTime)
        finishConnect("ok")
    }

    // Tries each node kind tier with known pings first, then probes the tiers one by one.
    private suspend fun resolveAuto(): ServerDto? {
        // Picks a server in three passes over node-kind tiers: first with known pings, then
        // probing tier by tier, then any server not known dead.
        val candidates = autoCandidates()
        // If every location is filtered out, all known locations become candidates.
        val pool = candidates.ifEmpty { _servers.value.filter { it.id != AUTO_SERVER_ID && locations.containsKey(it.id) } }
        val ids = pool.map { it.id }.toSet()
        // Tier order depends on whether the network looks restricted, from the last NetMonitor
        // value or a fresh check.
        val tiers = AutoPolicy.kinds(restricted = NetMonitor.restricted.value == true || NetMonitor.isRestrictedNow())

        for (kind in tiers) {
            // First pass uses only existing measurements, so no probe delay when a good server is
            // already known.
            resolveAutoBest(this, resolveAutoTier(this, ids, kind))?.let { return it }
        }

        // Probing takes time, so the UI shows Preparing before the second pass.
        _vpnState.value = VpnState.Preparing
        for (kind in tiers) {
            val tierServers = resolveAutoTier(this, ids, kind)
            if (tierServers.isEmpty()) continue
            pings.probe(tierServers.flatMap { locations[it.id]?.nodes.orEmpty() })
            resolveAutoBest(this, tierServers)?.let { return it }
        }

        // Last resort: the first server in tier order whose nodes are not all dead, or simply the
        // first one.
        val tried = tiers.flatMap { resolveAutoTier(this, ids, it) }
        return tried.firstOrNull { !isLocationDead(it.id) } ?: tried.firstOrNull()
    }

    private fun resolveAutoKindOf(model: MainViewModel, s: ServerDto): NodeKind =
        model.locations[s.id]?.kind ?: NodeKind.STANDARD

    private fun resolveAutoTier(model: MainViewModel, ids: Set<Int>, kind: NodeKind): List<ServerDto> =
        resolveAutoCurrent(model, ids).filter { resolveAutoKindOf(model, it) == kind }

    /**
     * Each candidate becomes (server, lowest positive ping, location priority), and
     * HostPriority.pick chooses among them using the same normal-ping threshold.
     */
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

    /**
     * Reads the current list, so pings measured during the probe loop are seen on the next call.
     */
    private fun resolveAutoCurrent(model: MainViewModel, ids: Set<Int>): List<ServerDto> =
        model._servers.value.filter { it.id in ids }

    // Returns the server to connect to, or null when none of the location's nodes answers.
    private suspend fun resolveManual(selected: ServerDto): ServerDto? {
        // A selection with no known location is returned as it is. A location with any live node
        // passes without probing; otherwise a probe decides, and a failed probe reports
        // unreachable.
        val location = locations[selected.id] ?: return selected
        if (location.nodes.any { pings.isAlive(it.id) }) return selected
        _vpnState.value = VpnState.Preparing
        if (pings.probe(location.nodes)) return selected
        failConnect()
        Telemetry.recordEvent("connect", location.countryCode, location.kind, false, "unreachable")
        val app = getApplication<Application>()
        FoxToast.show(app, app.getString(R.string.location_unreachable, displayTitle(location)))
        return null
    }

    /**
     * Example: a localized name with a badge formats through location_with_badge; a kind without a
     * badge gives just the name.
     */
    private fun displayTitle(loc: XrayLocation): String {
        val app = getApplication<Application>()
        val name = locationName(loc)
        val badge = ServerFormat.badge(app, loc.kind)
        return if (badge != null) app.getString(R.string.location_with_badge, name, badge)
        else name
    }

    /**
     * Runs only while connected to a known location. The first failure on a location retries it in
     * place if a probe succeeds. After that its nodes are marked dead and Auto fails over, up to
     * MAX_AUTO_FAILOVERS times. A manual pick switches to Auto only when auto failover is enabled.
     * Each step checks stillCurrent so a newer user action wins.
     */
    internal fun onLinkCheckFailed() {
        if (_vpnState.value !is VpnState.Connected) return
        val app = getApplication<Application>()
        val loc = locations[apiService.lastConnectedServerId] ?: return
        val selectedAtFailure = _selectedServer.value?.id
        val sessionAtFailure = XrayVpnService.session.value
        val generationAtFailure = XrayVpnService.generation.value

        // True while selection, session, generation and connected location are unchanged since the failure.
        fun stillCurrent(): Boolean =
            _selectedServer.value?.id == selectedAtFailure &&
                XrayVpnService.session.value == sessionAtFailure &&
                XrayVpnService.generation.value == generationAtFailure &&
                apiService.lastConnectedServerId == loc.id &&
                _vpnState.value is VpnState.Connected

        recoveryJob?.cancel()
        recoveryJob = viewModelScope.launch {
            // First failure on this location: reconnect in place if its nodes still answer.
            if (relinkedLocation != loc.id) {
                relinkedLocation = loc.id
                if (pings.probe(loc.nodes) && stillCurrent()) {
                    Log.i(TAG, "link check failed, reconnecting ${loc.countryCode} with fresh node order")
                    launchConnect()
                    return@launch
                }
            }
            if (!stillCurrent()) return@launch
            // Marking the nodes dead makes the next auto choice skip this location.
            pings.markDead(loc.nodes.map { it.id })

            val selected = _selectedServer.value
            // Enters for a manual pick, no selection, or Auto at its failover limit. Auto at the
            // limit, or auto failover turned off, only shows a message. A manual pick with
            // failover on switches to Auto, and selectServer reconnects because the selection
            // changed.
            if (selected == null || selected.id != AUTO_SERVER_ID || autoFailovers >= MAX_AUTO_FAILOVERS) {
                if (_selectedServer.value?.id == AUTO_SERVER_ID || !apiService.isAutoFailover) {
                    FoxToast.show(app, app.getString(R.string.location_no_traffic, displayTitle(loc)))
                    return@launch
                }
                FoxToast.show(app, app.getString(R.string.location_failover, displayTitle(loc)))
                if (stillCurrent()) selectServer(AUTO_SERVER)
                return@launch
            }

            // Example: with the limit at 3, the fourth failure in a row under Auto stops
            // switching. Counters reset on a manual connect or selection change.
            autoFailovers++
            FoxToast.show(app, app.getString(R.string.location_failover, displayTitle(loc)))
            // A fresh whitelist check updates NetMonitor first, so the next tier order matches the
            // current network.
            runCatching { WhitelistDetector.detect(app) }.getOrNull()?.let { NetMonitor.report(it) }
            if (stillCurrent()) launchConnect()
        }
    }

    /**
     * Only for Auto while connected: it reconnects when AutoPolicy says the current kind no longer
     * fits the restriction state.
     */
    internal fun onWhitelistChanged(restricted: Boolean) {
        if (_vpnState.value !is VpnState.Connected) return
        if (_selectedServer.value?.id != AUTO_SERVER_ID) return
        val location = locations[apiService.lastConnectedServerId] ?: return
        if (!AutoPolicy.shouldSwitch(location.kind, restricted)) return
        val app = getApplication<Application>()
        Log.i(TAG, "whitelist ${if (restricted) "on" else "off"}: auto leaves ${location.countryCode}/${location.kind}")
        FoxToast.show(
            app,
            app.getString(if (restricted) R.string.auto_whitelist_on else R.string.auto_whitelist_off)
        )
        autoFailovers = 0
        relinkedLocation = null
        launchConnect()
    }

    // Epoch millis as an ISO-8601 string, or JSON null when unset.
    private fun iso(ms: Long?): JsonElement =
        if (ms != null && ms > 0L) JsonPrimitive(Instant.ofEpochMilli(ms).toString())
        else JsonNull.INSTANCE

    /**
     * Read-only JSON report with four sections: vpn, subscription, servers and pingsUpdatedAt. It
     * reads current state and makes no network calls.
     */
    internal fun diagnosticsSnapshot(): JsonObject {
        fun iso(ms: Long?): JsonElement =
            if (ms == null) JsonNull.INSTANCE else JsonPrimitive(Instant.ofEpochMilli(ms).toString())

        val servers = _servers.value
        val locationNames = servers.associate { it.id to ServerFormat.displayName(it) }
        val state = _vpnState.value
        val activeId = apiService.lastConnectedServerId
        val activeLocation = locations[activeId]
        val mode = _splitMode.value
        val siteRules = currentSiteRules()
        return JsonObject().apply {
            add("vpn", JsonObject().apply {
                addProperty("state", when (state) {
                    is VpnState.Connected -> "connected"
                    VpnState.Connecting, VpnState.Preparing -> "connecting"
                    VpnState.Error -> "error"
                    VpnState.Disconnected -> "disconnected"
                })
                add("connectedAt", state.let { iso((it as? VpnState.Connected)?.startTime) })
                addProperty("location", if (state is VpnState.Connected) locationNames[activeId] ?: "" else "")
                addProperty(
                    "locationKind",
                    if (state is VpnState.Connected) activeLocation?.kind?.name?.lowercase() ?: "" else "",
                )
                val sel = _selectedServer.value
                addProperty("selection", sel?.let {
                    // The Russian labels are the report's display text.
                    if (it.id == AUTO_SERVER_ID) "Авто" else locationNames[it.id] ?: it.name
                } ?: "Авто")
                addProperty("dns", apiService.getDnsProvider())
                addProperty("siteMode", mode)
                add("siteRules", JsonObject().apply {
                    addProperty("total", siteRules.size)
                    addProperty("on", siteRules.count { it.on })
                })
                // Counts packages of the active mode's set only.
                addProperty("splitApps", (if (mode == "INCLUDE") _splitAppsInclude else _splitAppsExclude).value.size)
            })
            val issue = _subscriptionIssue.value
            add("subscription", JsonObject().apply {
                addProperty("locations", locations.size)
                addProperty("nodes", locations.values.sumOf { it.nodes.size })
                addProperty("issue", when (issue) {
                    null -> ""
                    is SubscriptionIssue.Failed -> "Не загрузилась: ${issue.reason}"
                    SubscriptionIssue.Missing -> "Нет подписки"
                    SubscriptionIssue.Expired -> "Подписка закончилась"
                    is SubscriptionIssue.DeviceLimit -> "Все места заняты"
                    SubscriptionIssue.Empty -> "Серверы пока не выданы"
                    is SubscriptionIssue.Notices -> "Серверы пока не выданы"
                })
                (issue as? SubscriptionIssue.Notices)?.notices?.let { notices ->
                    add("notices", JsonArray().apply {
                        notices.forEach { add(it) }
                    })
                }
                _account.value?.let { account ->
                    add("account", JsonObject().apply {
                        addProperty("active", account.isSubscriptionActive)
                        addProperty("premium", account.isPremium)
                        addProperty("expiry", account.expiryDate)
                        addProperty("daysLeft", account.daysLeft)
                        addProperty("devices", account.deviceCount)
                        addProperty("deviceLimit", account.deviceLimit)
                    })
                }
                _hwidSlots.value?.let { slots ->
                    add("hwidSlots", JsonObject().apply {
                        addProperty("limit", slots.limit)
                        addProperty("used", (slots.devices ?: emptyList()).size)
                        addProperty("full", slots.full)
                        addProperty("thisDevice", slots.thisDeviceRegistered)
                    })
                }
            })
            add("servers", JsonArray().apply {
                locations.values.sortedBy { it.id }.forEach { location ->
                    add(JsonObject().apply {
                        addProperty("id", location.id)
                        addProperty("title", locationNames[location.id] ?: location.fallbackName)
                        addProperty("kind", location.kind.name.lowercase())
                        add("nodes", JsonArray().apply {
                            location.nodes.forEach { node ->
                                add(JsonObject().apply {
                                    addProperty("name", node.name)
                                    addProperty("priority", node.priority)
                                    node.city?.let { addProperty("city", it) }
                                    // Failed negative results are written as 0.
                                    pings.result(node.id)?.let { addProperty("ping", it.coerceAtLeast(0L)) }
                                    nodeAddress(node.config)?.let { addProperty("address", it) }
                                })
                            }
                        })
                    })
                }
            })
            add("pingsUpdatedAt", iso(pingsAt.value))
        }
    }

    /** "host:port" первого узла конфига, либо null. */
    private fun nodeAddress(config: String): String? = runCatching {
        // Reads outbounds[0].settings, then vnext[0], servers[0], or settings itself. Example:
        // address "host" with port 443 gives "host:443"; no port gives "host". Any parse error or
        // missing key gives null through runCatching.
        val settings = JsonParser.parseString(config).asJsonObject
            .getAsJsonArray("outbounds").get(0).asJsonObject
            .getAsJsonObject("settings")
        val node = settings.getAsJsonArray("vnext")?.get(0)?.asJsonObject
            ?: settings.getAsJsonArray("servers")?.get(0)?.asJsonObject
            ?: settings
        val address = node.get("address")?.asString ?: return@runCatching null
        address + (node.get("port")?.let { ":${it.asInt}" } ?: "")
    }.getOrNull()

    /** Локация как XrayProfile; kind передаётся флагами antijam/gaming. */
    private fun locationProfile(loc: XrayLocation) = XrayProfile(
        id = loc.id,
        name = displayTitle(loc),
        countryCode = loc.countryCode,
        remarks = locationName(loc),
        config = locationConfig(loc),
        isWhitelist = loc.kind == NodeKind.ANTIJAM,
        isGaming = loc.kind == NodeKind.GAMING,
    )

    /**
     * Узлы локации делятся по пингу (порог priorityNormalPingMs) на primary
     * и reserve; конфиг собирается из обеих групп.
     */
    private fun locationConfig(loc: XrayLocation): String {
        // Nodes are sorted by ping before splitting, so the primary and reserve groups keep the
        // best-first order.
        val groups = HostPriority.split(
            nodes = nodesByPing(loc),
            ping = pings::result,
            normalMs = RemoteConfig.current.priorityNormalPingMs,
        )
        if (groups.reserve.isNotEmpty()) {
            Log.i(
                "MainViewModel",
                "${loc.countryCode}/${loc.kind}: primary ${groups.primary.map { it.name }}, " +
                    "reserve ${groups.reserve.map { it.name }}",
            )
        }
        return LocationConfig.build(groups.primary, groups.reserve)
    }

    /**
     * Cancels recovery and connect work, then marks the state Disconnected and clears the auto
     * pick.
     */
    fun disconnect() {
        recoveryJob?.cancel()
        connectJob?.cancel()
        // Without a started session the pending attempt is recorded as cancelled; with one,
        // finishConnect is left to the code that records the session result.
        if (XrayVpnService.session.value <= 0L) {
            finishConnect("cancel")
        }
        viewModelScope.launch {
            _autoSelectedServer.value = null
            _vpnState.value = VpnState.Disconnected
            Log.d("MainViewModel", "Disconnect requested and state updated")
        }
    }

    /** Handled the same way as a user disconnect. */
    fun onVpnServiceDisconnected() = disconnect()

    /** Saves the servers excluded from auto-select. */
    fun saveDisabledAutoSelectServers(serverIds: Set<String>) {
        // Ids are stored as strings, matching autoCandidates' id.toString() check.
        apiService.saveDisabledAutoSelectServers(serverIds)
    }

    /**
     * Clears in-memory state first, then disconnects, parks the session for revocation, wipes
     * stored data and revokes the session in the background.
     */
    fun logout() {
        viewModelScope.launch {
            // Сброс UI-состояния — обратно на вход.
            _isLoggedIn.value = false
            _servers.value = emptyList()
            _selectedServer.value = null
            profiles.clear()
            locations.clear()
            pings.clear()
            _account.value = null
            _devices.value = emptyList()
            _avatar.value = null
            connectJob?.cancel()
            loadJob?.cancel()
            subscriptionNotices = emptyList()
            subscriptionMissing = false
            _subscriptionIssue.value = null
            _hwidSlots.value = null
            autoFailovers = 0
            relinkedLocation = null
            lastSubscriptionFetchAt = 0L
            // Рвём туннель ЗАРАНЕЕ, до любых IO.
            try {
                disconnect()
            } catch (e: Exception) {
                // Ошибка разрыва не мешает выходу.
            }
            val context = getApplication<Application>()
            val token = apiService.token
            val deviceHwid = apiService.deviceId
            // Запоминаем сессию для отзыва, пока токен ещё не стёрт.
            if (!token.isNullOrBlank()) {
                apiService.rememberPendingLogout(token, deviceHwid)
            }
            // ЧИСТИМ ВСЁ В LOGOUT: целиком.
            apiService.clearToken()
            apiService.configCache.clear()
            vpnPrefs.clear()
            subscriptions.clear()
            SupportRepository.get(context).wipe()
            runCatching { File(context.cacheDir, "updates").deleteRecursively() }
            // Подключения из Room удаляем тоже.
            val dao = com.zenvifen.vpn.models.TunnelDatabase.getDatabase(context).tunnelDao()
            dao.getAllTunnelsList().forEach { dao.deleteTunnel(it) }
            // Отзыв сессии на сервере — фоном, вне viewModelScope.
            processScope.launch {
                // forgetPendingLogout runs only on success, so a failed revoke stays queued for
                // the flush in init on a later start.
                runCatching { apiService.logout(apiService.deviceId, null) }
                    .onSuccess { apiService.forgetPendingLogout() }
            }
        }
    }

    /**
     * Only a real mode change is saved.
     */
    fun setSplitMode(mode: String) {
        if (_splitMode.value != mode) {
            _splitMode.value = mode
            isSplitTunnelingModified = true
            persistAppExclusions()
        }
    }

    /**
     * INCLUDE reads the include set; any other mode reads the exclude set.
     */
    val currentSplitAppsSet: Set<String> get() {
        return if (_splitMode.value == "INCLUDE") _splitAppsInclude.value else _splitAppsExclude.value
    }

    /**
     * Edits only the active mode's set, copying it so the StateFlow gets a new value.
     */
    fun toggleAppInCurrentMode(packageName: String, isSelected: Boolean) {
        if (_splitMode.value == "INCLUDE") {
            val set = _splitAppsInclude.value.toMutableSet()
            if (isSelected) set.add(packageName) else set.remove(packageName)
            _splitAppsInclude.value = set
        } else {
            val set = _splitAppsExclude.value.toMutableSet()
            if (isSelected) set.add(packageName) else set.remove(packageName)
            _splitAppsExclude.value = set
        }
        isSplitTunnelingModified = true
        persistAppExclusions()
    }

    /**
     * A mode with no stored rules gives an empty list.
     */
    fun currentSiteRules(): List<SiteRule> = _siteRules.value[_splitMode.value].orEmpty()

    /**
     * Replaces only the current mode's entry. Example: in INCLUDE the EXCLUDE list stays
     * untouched.
     */
    private fun mutateSiteRules(fn: (List<SiteRule>) -> List<SiteRule>) {
        _siteRules.value = _siteRules.value + (_splitMode.value to fn(currentSiteRules()))
        isSplitTunnelingModified = true
        persistAppExclusions()
    }

    // Одно правило на значение.
    fun addSiteRule(value: String) = mutateSiteRules(SiteRuleAdder(value))

    fun toggleSiteRule(value: String) = mutateSiteRules(SiteRuleToggle(value))

    fun removeSiteRule(value: String) = mutateSiteRules(SiteRuleRemover(value))

    /**
     * Writes mode, both app sets and the rules of every mode, then marks a reconnect as pending
     * until the user applies.
     */
    fun persistAppExclusions() {
        // Пишем в prefs, только если что-то менялось.
        if (!isSplitTunnelingModified) return
        vpnPrefs.setSplitAppsMode(_splitMode.value)
        vpnPrefs.setSplitAppsInclude(_splitAppsInclude.value)
        vpnPrefs.setSplitAppsExclude(_splitAppsExclude.value)
        // Правила по всем режимам.
        SPLIT_MODES.forEach { mode ->
            vpnPrefs.setSiteRules(mode, _siteRules.value[mode].orEmpty())
        }
        isSplitTunnelingModified = false
        // Экзклюды применяются только к НОВОМУ подключению.
        exclusionsPendingReconnect = true
    }

    // Явное Apply юзера.
    fun applyAppExclusions() {
        // Each mutator already persisted, so this usually writes nothing. A pending change
        // reconnects only while connected and is dropped otherwise.
        persistAppExclusions()
        if (exclusionsPendingReconnect) {
            exclusionsPendingReconnect = false
            if (_vpnState.value is VpnState.Connected) launchConnect()
        }
    }

    // States of the QR login flow.
    sealed class QrLoginState {
        object Idle : QrLoginState()
        object LoadingToken : QrLoginState()
        data class TokenReady(val reqToken: String) : QrLoginState()
        object Success : QrLoginState()
        data class Error(val message: String) : QrLoginState()
    }

    companion object {
        /**
         * Minimum gap between unforced subscription fetches in loadServers.
         */
        private const val SUBSCRIPTION_REFRESH_MIN_INTERVAL_MS = 60_000L

        private const val TELEMETRY_MIN_INTERVAL_MS = 10 * 60 * 1000L

        private const val APP_CONFIG_MIN_INTERVAL_MS = 10 * 60 * 1000L

        /**
         * SupervisorJob keeps one failed task from cancelling the others, and the scope outlives
         * any ViewModel; it runs on IO.
         */
        private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Location ping when every node failed; sortServers moves such servers after the working
         * ones.
         */
        const val PING_DEAD: Double = -1.0

        private val SPLIT_MODES: List<String> = listOf("EXCLUDE", "INCLUDE")

        private const val TAG: String = "MainViewModel"

        /**
         * Auto failovers allowed in a row before onLinkCheckFailed stops switching.
         */
        private const val MAX_AUTO_FAILOVERS: Int = 3

        private const val RENEW_RETRY_MS = 3000L

        private const val RENEW_ATTEMPTS = 4

        /**
         * Id -1 marks Auto everywhere in this class. It has no entry in locations, so ping
         * recomputation never changes it.
         */
        // The positional 0.0 and null after named arguments compile only while the named ones sit
        // at their own positions, so reordering ServerDto's parameters breaks this.
        private val AUTO_SERVER: ServerDto = ServerDto(
            id = AUTO_SERVER_ID,
            name = "Auto",
            countryCode = "auto",
            isPremium = true,
            0.0,
            null,
        )

        // Subscription link; group 1 holds the subscription key.
        private val SUB_KEY_REGEX: Regex = Regex("(?:https?://)?sub\\.vpn-service\\.example(?::\\d+)?/([a-zA-Z0-9_\\-]+)")

        /**
         * Wait between QR polls in pollQr.
         */
        private const val QR_LOGIN_POLL_INTERVAL_MS = 2_000L

        /**
         * Saved as the selected id to mean Auto, and checked against server ids throughout.
         */
        private const val AUTO_SERVER_ID = -1

        /**
         * Sort keys: Auto and measured servers get 0, unmeasured 1, dead 2, and then lower
         * positive ping first. Auto's ping key is null, which sorts first. Example: Auto, A 80 ms,
         * B 40 ms, C unmeasured sort as Auto, B, A, C.
         */
        private val byPing = compareBy<ServerDto> { item ->
            when {
                item.id == AUTO_SERVER_ID -> 0
                item.pingMs == PING_DEAD -> 2
                item.pingMs > 0 -> 0
                else -> 1
            }
        }.thenBy { it.pingMs.takeIf { p -> p > 0 } }

        /**
         * Example: dead servers G (gaming), P (antijam) and S (standard) come after every working
         * one, as G, then P, then S. Standard dead servers are ordered by id.
         */
        internal fun sortServers(servers: List<ServerDto>): List<ServerDto> {
            // Auto, measured and unmeasured servers land here, ranked by byPing. Failed servers are
            // split into gaming, antijam and the rest, each group in that order.
            val available = servers.filter { it.pingMs != PING_DEAD || it.id == AUTO_SERVER_ID }.sortedWith(byPing)
            val gaming = servers
                .filter { it.isGaming && it.pingMs == PING_DEAD }
                .sortedWith(byPing)
            val antijam = servers
                .filter { it.isPremium && it.pingMs == PING_DEAD }
                .sortedWith(byPing)
            val unavailable = servers
                .filter {
                    it.id != AUTO_SERVER_ID && !it.isGaming && !it.isPremium
                        && it.pingMs == PING_DEAD
                }
                .sortedBy { it.id }
            return available + gaming + antijam + unavailable
        }
    }

    /**
     * Telemetry context of one connect attempt; startedAt uses elapsedRealtime.
     */
    private data class PendingConnect(
        val country: String,
        val kind: NodeKind,
        val auto: Boolean,
        val startedAt: Long,
    )

    /**
     * Sign-in parked until device slots are freed; subUrl and user may be null when the server
     * sent none.
     */
    private data class PendingLogin(
        val token: String,
        val subUrl: String?,
        val user: UserDto?,
    )
}

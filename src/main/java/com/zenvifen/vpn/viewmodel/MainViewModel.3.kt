package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.vpn.TrafficStats
import com.zenvifen.vpn.xray.SiteRule
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val AUTO_SERVER = ServerDto(-1, "Auto", "auto", true, 0.0, null)

        // Subscription link; group 1 holds the subscription key.
        private val SUB_KEY_REGEX = Regex("(?:https?://)?sub\\.vpn-service\\.example(?::\\d+)?/([a-zA-Z0-9_\\-]+)")
    }

    internal var _connectStartTime: Long = 0L
    private var pendingLogin: PendingLogin? = null
    @Volatile
    private var subscriptionMissing = false

    val splitAppsInclude: StateFlow<Set<String>> = _splitAppsInclude.asStateFlow()
    val splitAppsExclude: StateFlow<Set<String>> = _splitAppsExclude.asStateFlow()
    val splitMode: StateFlow<String> = _splitMode.asStateFlow()
    val siteRules: StateFlow<Map<String, List<SiteRule>>> = _siteRules.asStateFlow()
    val apiService: ApiService
    val vpnState: StateFlow<VpnState>
    val startRequests: Flow<Unit>
    val openDeviceSlots: Flow<Unit>
    val servers: StateFlow<List<ServerDto>>
    private val _selectedServer: MutableStateFlow<ServerDto?>
    val selectedServer: StateFlow<ServerDto?>
    val pingsUpdatedAt: StateFlow<Long>
    val pingsMeasuring: StateFlow<Boolean>
    val subscriptionIssue: StateFlow<SubscriptionIssue?>
    val hwidSlots: StateFlow<HwidSlotsDto?>
    private val _account: MutableStateFlow<UserDto?>
    val account: StateFlow<UserDto?>
    val devices: StateFlow<List<DeviceDto>>
    val avatar: StateFlow<Bitmap?>
    val autoSelectedServer: StateFlow<ServerDto?>
    private val _isLoggedIn: MutableStateFlow<Boolean>
    val isLoggedIn: StateFlow<Boolean>
    val trafficStats: StateFlow<TrafficStats>
    val qrLoginState: StateFlow<QrLoginState>

    val connectStartTime: Long get() = _connectStartTime

    private fun str(id: Int): String = getApplication<Application>().getString(id)

    private fun extractSubKey(input: String): String? {
        val m = SUB_KEY_REGEX.find(input) ?: return null
        return m.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    suspend fun signIn(input: String): LoginResult {
        // A queued test result replaces the real sign-in.
        LoginResult.debugNext?.let { forced ->
            LoginResult.debugNext = null
            delay(1100)
            // The "debug" token gives loginSlots a pending login; commitLogin never stores it.
            if (forced is LoginResult.DeviceLimit) pendingLogin = PendingLogin("debug", null, null)
            return forced
        }
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return LoginResult.Empty
        val subKey = extractSubKey(trimmed)
        if (LoginInput.isForeign(trimmed, subKey != null)) return LoginResult.Format
        try {
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val customName = apiService.customDeviceName ?: deviceName
            val pending = if (subKey != null) {
                val r = apiService.authBySubKey(subKey, deviceName, customName)
                if (!r.success) return LoginResult.NotFound
                // subKey is non-null only when SUB_KEY_REGEX matched trimmed, so find returns a
                // match here. A missing token counts as NotFound.
                PendingLogin(r.token ?: return LoginResult.NotFound,
                    r.user?.subscriptionUrl ?: SUB_KEY_REGEX.find(trimmed)!!.value, r.user)
            } else {
                val r = apiService.auth(trimmed, deviceName, customName)
                if (!r.success) return LoginResult.NotFound
                // Input that is not a subscription link is sent as the token itself.
                PendingLogin(trimmed, r.user?.subscriptionUrl, r.user)
            }
            // An inactive account is still saved and signed in, but the caller gets Expired so it
            // can show the renewal path.
            pending.user?.let { if (!it.isActive) { commitLogin(pending); return LoginResult.Expired(pending.user) } }
            // A failed or slow slot lookup (over 8 s) yields null, and sign-in goes ahead as if
            // there were no device limit.
            val lim = runCatching { withTimeoutOrNull(8000) { apiService.hwidSlots(pending.token) } }.getOrNull()
            if (lim != null && lim.full && !lim.thisDeviceRegistered) {
                // The login is held, not committed: no token is saved until the device-limit step
                // resolves, and loginSlots reads this pending token.
                pendingLogin = pending; return LoginResult.DeviceLimit(lim)
            }
            commitLogin(pending)
            return LoginResult.Success(pending.user, lim)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "sign in failed: ${e.message}")
            return loginProblem(e)
        }
    }

    /**
     * Order matters: throttling wins over status codes, and the network check runs only when the
     * server gave no usable code.
     */
    private fun loginProblem(e: Exception): LoginResult {
        val api = e as? ApiException
        if (api?.isThrottled == true) {
            val sec = api.retryAfterSec?.toInt() ?: 30
            // Missing Retry-After means 30 s; the value is clamped, so 0 becomes 1 and 3600
            // becomes 600.
            return LoginResult.Rate(sec.coerceIn(1, 600))
        }
        if (api?.code == 426 || api?.error == "update_required") return LoginResult.Outdated
        if (api != null && api.code in 400..499) return LoginResult.NotFound
        if (api != null && api.code > 0) return LoginResult.Server("${api.code} \u00b7 auth")
        if (!hasNetwork()) return LoginResult.Offline
        return LoginResult.Server(str(com.zenvifen.vpn.R.string.login_code_no_answer))
    }

    fun hasNetwork(): Boolean {
        // Without a ConnectivityManager, the network is assumed to be up.
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java) ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun commitLogin(p: PendingLogin) {
        // Debug logins change no stored or visible state.
        if (p.token == "debug") return
        apiService.saveToken(p.token)
        apiService.saveSubscriptionUrl(p.subUrl)
        p.user?.let { _account.value = it }
        subscriptionMissing = false
        // A server the user already chose is kept; Auto is set only when none is selected.
        if (_selectedServer.value == null) {
            selectServer(AUTO_SERVER)
        }
        loadServers(force = true)
    }

    /**
     * This has no effect unless a token has been saved.
     */
    fun enterApp() { if (apiService.isLoggedIn()) _isLoggedIn.value = true }
    suspend fun loginSlots(): HwidSlotsDto? = pendingLogin?.let {
        runCatching { apiService.hwidSlots(it.token) }.getOrNull()
    }
}

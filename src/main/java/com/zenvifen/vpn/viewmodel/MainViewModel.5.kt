package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
        private const val QR_LOGIN_POLL_INTERVAL_MS = 2_000L
    }

    @Volatile private var lastSubscriptionFetchAt = 0L
    private var loadJob: Job? = null
    private var qrPollingJob: Job? = null
    private var renewJob: Job? = null
    val apiService: ApiService
    private val vpnPrefs: VpnPrefs
    private val _vpnState: MutableStateFlow<VpnState>
    private val profiles: ConcurrentHashMap<Int, XrayProfile>
    private val pings: PingMonitor
    @Volatile private var subscriptionNotices: List<String>
    private val _subscriptionIssue: MutableStateFlow<SubscriptionIssue?>
    private val _account: MutableStateFlow<UserDto?>
    private val _devices: MutableStateFlow<List<DeviceDto>>
    private val _avatar: MutableStateFlow<Bitmap?>
    val isLoggedIn: StateFlow<Boolean>
    private val _qrLoginState: MutableStateFlow<QrLoginState>

    fun stopQrLogin() {
        qrPollingJob?.cancel()
        _qrLoginState.value = QrLoginState.Idle
    }

    private suspend fun pollQr(reqToken: String) {
        val token = try {
            var found: String?
            while (true) {
                // An inactive coroutine returns here without touching the state, which leaves
                // whatever stopQrLogin set.
                if (!currentCoroutineContext().isActive) return
                found = apiService.pollQrAuth(reqToken).getOrThrow()
                if (found != null) break
                delay(QR_LOGIN_POLL_INTERVAL_MS)
            }
            found
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // One failed poll ends the whole QR login with an error. It is not retried.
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
    @Volatile private var appConfigFetchedAt = 0L

    /** Подтянуть удалённый конфиг, если устарел. */
    fun refreshAppConfig() {
        val now = System.currentTimeMillis()
        if (now - appConfigFetchedAt < 10 * 60 * 1000) return
        // The timestamp is stamped before the fetch starts, so calls within the next 10 minutes
        // (600,000 ms) do not launch duplicate requests.
        appConfigFetchedAt = now
        viewModelScope.launch {
            val json = apiService.getAppConfig()
            // Resetting to 0 after a failed fetch lets the very next call try again.
            if (json == null) { appConfigFetchedAt = 0; return@launch }
            if (RemoteConfig.apply(getApplication(), json)) Log.i(TAG, "app config applied, version ${RemoteConfig.current.version}")
        }
    }

    fun refreshAccount(withDevices: Boolean = false) {
        refreshAppConfig()
        sendTelemetry()
        viewModelScope.launch {
            runCatching { apiService.getStatus() }.onSuccess { status ->
                status.user?.let { fresh ->
                    val previous = _account.value
                    _account.value = fresh
                    apiService.saveSubscriptionUrl(fresh.subscriptionUrl)
                    onSubscriptionStatus(previous, fresh)
                }
            }.onFailure { Log.w(TAG, "status failed: ${it.message}") }

            // The avatar is fetched only while none is cached. A failed download or decode leaves
            // it null, so it is retried on the next refresh.
            if (_avatar.value == null) {
                runCatching {
                    apiService.downloadAvatar()?.let { bytes ->
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                }.onSuccess { bitmap -> bitmap?.let { _avatar.value = it } }
            }

            if (withDevices) {
                runCatching { apiService.getDevices() }.onSuccess { _devices.value = it }
                    .onFailure { Log.w(TAG, "devices failed: ${it.message}") }
            }
        }
    }

    /** Статус подписки известен (daysLeft >= 0), а сама она не активна. */
    fun isSubscriptionExpired(): Boolean {
        // With no account loaded, the subscription is treated as not expired.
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
            val connecting = state is VpnState.Connected ||
                state is VpnState.Connecting ||
                state is VpnState.Preparing
            // The service session counter is checked too, so the tunnel is still torn down when
            // the state flow reports no connection.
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

    private fun refreshAfterRenewal() {
        // Only one renewal loop runs at a time, and repeated status updates are ignored while it
        // runs.
        if (renewJob?.isActive == true) return
        renewJob = viewModelScope.launch {
            // Any in-flight load is cancelled so it does not race the subscription fetches below.
            loadJob?.cancel()
            // Up to 4 attempts, 3 s apart, until servers appear.
            for (attempt in 0 until 4) {
                if (attempt > 0) delay(3_000L)
                // The loop stops if the user logs out between attempts.
                if (!apiService.isLoggedIn) return@launch
                lastSubscriptionFetchAt = System.currentTimeMillis()
                refreshSubscription()
                if (profiles.isNotEmpty()) break
            }
            // Pings are refreshed only when servers actually arrived, at most about 9 s after the
            // first attempt.
            if (profiles.isEmpty()) return@launch
            Log.i(TAG, "subscription renewed: ${profiles.size} servers")
            pings.clear()
            pings.refresh(nodeGroups(), force = true)
        }
    }
}

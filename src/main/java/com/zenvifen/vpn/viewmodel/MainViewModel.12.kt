package com.zenvifen.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.support.SupportRepository
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.SiteRule
import com.zenvifen.vpn.xray.SubscriptionRepository
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val vpnPrefs: VpnPrefs
    private val subscriptions: SubscriptionRepository

    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    private var autoFailovers = 0
    private var connectJob: Job? = null
    private var loadJob: Job? = null
    private var relinkedLocation: Int? = null

    val servers: StateFlow<List<ServerDto>>
    private val _selectedServer: MutableStateFlow<ServerDto?>
    private val profiles: ConcurrentHashMap<Int, XrayProfile>
    private val pings: PingMonitor
    @Volatile private var subscriptionNotices: List<String>
    private val _hwidSlots: MutableStateFlow<HwidSlotsDto?>
    private val _account: MutableStateFlow<UserDto?>
    private val _devices: MutableStateFlow<List<DeviceDto>>
    private val _avatar: MutableStateFlow<Bitmap?>
    private val _isLoggedIn: MutableStateFlow<Boolean>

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
            // Running connect and load jobs are cancelled so they stop working on state that was
            // just reset.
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
            // runCatching keeps a failed cache delete from aborting the rest of logout.
            runCatching { File(context.cacheDir, "updates").deleteRecursively() }
            // Подключения из Room удаляем тоже.
            val dao = com.zenvifen.vpn.models.TunnelDatabase.getDatabase(context).tunnelDao()
            // The list is a snapshot taken before the loop, so deleting inside the loop does not
            // change what is iterated.
            dao.getAllTunnelsList().forEach { dao.deleteTunnel(it) }
            // Отзыв сессии на сервере — фоном, вне viewModelScope.
            processScope.launch {
                runCatching { apiService.logout(apiService.deviceId, null) }
                    .onSuccess { apiService.forgetPendingLogout() }
            }
        }
    }

    private val _splitMode = MutableStateFlow("EXCLUDE")
    fun setSplitMode(mode: String) {
        // Reselecting the same mode writes nothing and does not mark a reconnect as pending.
        if (_splitMode.value != mode) {
            _splitMode.value = mode
            isSplitTunnelingModified = true
            persistAppExclusions()
        }
    }

    private val _splitAppsInclude = MutableStateFlow<Set<String>>(emptySet())
    private val _splitAppsExclude = MutableStateFlow<Set<String>>(emptySet())

    // Правила по сайтам/доменам для каждого режима.
    private val _siteRules = MutableStateFlow<Map<String, List<SiteRule>>>(emptyMap())

    private var isSplitTunnelingModified = false
    // Экзклюды применяются только к НОВОМУ подключению, поэтому при активном туннеле
    // Apply должен переподключить.
    private var exclusionsPendingReconnect = false

    fun getCurrentSplitAppsSet(): Set<String> {
        // Any mode other than "INCLUDE" falls back to the exclude set.
        return if (_splitMode.value == "INCLUDE") _splitAppsInclude.value else _splitAppsExclude.value
    }

    fun toggleAppInCurrentMode(packageName: String, isSelected: Boolean) {
        if (_splitMode.value == "INCLUDE") {
            // A new set is assigned rather than mutated in place, because StateFlow emits only
            // when the value is not equal to the previous one.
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

    fun currentSiteRules(): List<SiteRule> = _siteRules.value[_splitMode.value].orEmpty()

    private fun mutateSiteRules(fn: (List<SiteRule>) -> List<SiteRule>) {
        // Only the current mode's entry is replaced, and rules for the other mode are kept.
        _siteRules.value = _siteRules.value + (_splitMode.value to fn(currentSiteRules()))
        isSplitTunnelingModified = true
        persistAppExclusions()
    }

    fun addSiteRule(value: String) = mutateSiteRules { rules ->
        // Одно правило на значение.
        if (rules.any { r -> r.value == value }) rules else rules + SiteRule(value)
    }

    /**
     * An unknown value leaves the list unchanged, but it is still marked modified and persisted.
     */
    fun toggleSiteRule(value: String) = mutateSiteRules { rules ->
        rules.map { r ->
            if (r.value == value) r.copy(enabled = !r.enabled) else r
        }
    }

    /**
     * Every rule with this value is removed.
     */
    fun removeSiteRule(value: String) = mutateSiteRules { rules ->
        rules.filterNot { it.value == value }
    }

    fun persistAppExclusions() {
        // Пишем в prefs, только если что-то менялось.
        if (!isSplitTunnelingModified) return
        // Both app sets are always written, whatever the mode, so switching modes restores the
        // other mode's list.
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
        persistAppExclusions()
        if (exclusionsPendingReconnect) {
            // The flag is cleared even when disconnected, because the next connect reads the saved
            // exclusions anyway.
            exclusionsPendingReconnect = false
            if (_vpnState.value is VpnState.Connected) launchConnect()
        }
    }

    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected())

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())
    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)

    /** Время последней загрузки подписки. */
    @Volatile private var lastSubscriptionFetchAt = 0L

    @Volatile private var subscriptionMissing = false

    companion object {
        private val SPLIT_MODES = listOf("EXCLUDE", "INCLUDE")
        /**
         * This scope is process-wide and outlives any ViewModel. SupervisorJob keeps one failed
         * child from cancelling the others.
         */
        private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * If any server has sortOrder >= 0, every server is sorted by sortOrder, negatives
         * included. For orders [2, -1, 0] the result is -1, 0, 2, with ties broken by name.
         * Otherwise online servers come before offline ones, then by name.
         */
        internal fun sortServers(servers: List<ServerDto>): List<ServerDto> {
            // Если хоть у одного сервера задан порядок — сортируем по нему.
            return if (servers.any { it.sortOrder >= 0 }) {
                servers.sortedWith(compareBy<ServerDto> { it.sortOrder }.thenBy { it.name })
            } else {
                servers.sortedWith(compareByDescending<ServerDto> { it.online }.thenBy { it.name })
            }
        }
    }

    private data class PendingConnect(
        val country: String,
        val kind: NodeKind,
        val auto: Boolean,
        val startedAt: Long,
    )

    private data class PendingLogin(
        val token: String,
        val subUrl: String?,
        val user: UserDto?,
    )
}

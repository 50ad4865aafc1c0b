package com.zenvifen.vpn.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.utils.FavoriteServers
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.Locations
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.ParsedSubscription
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Id -1 marks Auto everywhere in this class. It has no entry in locations, so ping
         * recomputation never changes it.
         */
        private val AUTO_SERVER = ServerDto(
            -1, "Auto", "auto",
            isPremium = true,
            pingMs = 0.0,
            category = null
        )

        /**
         * Rank 0 is Auto and measured servers, 1 is unmeasured (0.0) and 2 is failed (-1.0).
         * Auto's 0.0 ping becomes null in the tie-break, and nulls sort first, so Auto leads:
         * Auto, 45, 120.
         */
        private val byPing = compareBy<ServerDto> { item ->
            when {
                item.id == -1 -> 0
                item.pingMs == -1.0 -> 2
                item.pingMs > 0 -> 0
                else -> 1
            }
        }.thenBy { it.pingMs.takeIf { p -> p > 0 } }

        internal fun sortServers(servers: List<ServerDto>): List<ServerDto> {
            // Only measured servers and Auto land here. Failed servers are split into gaming,
            // antijam and the rest, each group in that order.
            val available = servers.filter { it.pingMs > 0.0 || it.id == -1 }
            val gaming = servers
                .filter { it.isGaming && it.pingMs == -1.0 }
                .sortedWith(byPing)
            val antijam = servers
                .filter { it.isPremium && it.pingMs == -1.0 }
                .sortedWith(byPing)
            val unavailable = servers
                .filter {
                    // Rank 2 gives failed servers no ping order, so they are ordered by id for a
                    // stable list.
                    it.id != -1 && !it.isGaming && !it.isPremium
                        && it.pingMs == -1.0
                }
                .sortedBy { it.id }
            return available + gaming + antijam + unavailable
        }
    }

    private val apiService = ApiService(application)
    private val vpnPrefs = VpnPrefs(application)

    internal val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())

    private val _selectedServer = MutableStateFlow<ServerDto?>(null)

    private val _autoSelectedServer = MutableStateFlow<ServerDto?>(null)

    private val profiles = ConcurrentHashMap<Int, XrayProfile>()

    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    private val pings = PingMonitor(application)

    private var connectJob: Job? = null

    internal var recoveryJob: Job? = null

    internal var autoFailovers = 0

    internal var relinkedLocation: Int? = null

    @Volatile
    private var subscriptionNotices: List<String>? = null

    private fun showSubscription(parsed: ParsedSubscription) {
        // An empty parse keeps the current list rather than wiping it.
        if (parsed.profiles.isEmpty() && parsed.notices.isEmpty()) {
            return
        }

        if (!apiService.isLoggedIn()) return

        profiles.clear()
        parsed.profiles.forEach { profiles[it.id] = it }
        subscriptionNotices = parsed.notices
        pings.retain(profiles.keys)

        val grouped = Locations.group(parsed.profiles)
        locations.clear()
        grouped.forEach { locations[it.id] = it }

        val available = grouped.mapIndexed { index, location ->
            ServerDto(
                id = location.id,
                name = locationName(location),
                countryCode = location.countryCode,
                isPremium = location.kind == NodeKind.ANTIJAM,
                pingMs = locationPing(location),
                orderIndex = index,
                category = null,
                isGaming = location.kind == NodeKind.GAMING,
                nodeCount = location.nodes.size,
                pingPending = locationPending(location),
                city = locationCity(location),
            )
        }

        _servers.value = listOf(AUTO_SERVER) + sortServers(available)

        val savedId = apiService.getSelectedServerId()
        // The saved id may be an old node id. In that case the location that contains that node is
        // selected. The first() call cannot fail, because available maps grouped one to one.
        val resolved = available.find { it.id == savedId }
            ?: grouped.firstOrNull { location -> location.nodes.any { it.id == savedId } }
                ?.let { location -> available.first { it.id == location.id } }
        // Auto stays selected when it was saved, and any id that resolves to nothing also falls
        // back to Auto.
        _selectedServer.value = if (savedId == -1) AUTO_SERVER else resolved ?: AUTO_SERVER

        // Persist the resolved selection when it differs from the stored id.
        _selectedServer.value?.let { selected ->
            if (selected.id != savedId) {
                apiService.saveSelectedServer(selected.id, selected.name)
            }
        }

        migrateNodeIds(grouped)

        // Keep the stored last profile pointed at the last connected location.
        val lastId = apiService.getLastConnectedServerId()
        // This only updates a last profile that already exists, and never creates one.
        locations[lastId]?.let { location ->
            if (vpnPrefs.getLastProfile() != null) {
                vpnPrefs.setLastProfile(locationProfile(location))
            }
        }
    }

    private fun migrateNodeIds(grouped: List<XrayLocation>) {
        // Maps each node id to its location id so that stored node ids carry over to location ids.
        val remap = grouped
            .flatMap { location -> location.nodes.map { it.id to location.id } }
            .toMap()
        if (remap.isEmpty()) return

        val ctx = getApplication<Application>()

        FavoriteServers.remap(ctx) { id -> remap[id] ?: id }

        val disabled = apiService.getDisabledAutoSelectServers()
        // Entries that are not numeric, or have no match in the map, are kept as they are. The set
        // is saved only when something changed.
        val remapped = disabled.map { raw -> raw.toIntOrNull()?.let { remap[it] }?.toString() ?: raw }.toSet()
        if (remapped != disabled) apiService.saveDisabledAutoSelectServers(remapped)
    }

    private fun locationName(loc: XrayLocation): String {
        if (loc.countryCode.length != 2) return loc.fallbackName
        val app = getApplication<Application>()
        // Uses the device's first locale, or the default locale when the list is empty. Codes that
        // are not two letters use fallbackName.
        val locale = app.resources.configuration.locales[0]
            ?: Locale.getDefault()
        return ServerFormat.countryName(loc.countryCode, locale)
    }

    private fun locationPing(loc: XrayLocation): Double {
        // Returns the best positive ping. For nodes null, -1, 80 and 50 the result is 50.
        val winner = loc.nodes.mapNotNull { pings.displayResult(it.id) }
            .filter { it > 0L }
            .minOrNull()
        if (winner != null) return winner.toDouble()
        return when {
            // The result is -1.0 only when every node failed, which includes a location with no
            // nodes. A mix such as null and -1 gives 0.0, meaning not yet measured.
            loc.nodes.all { pings.displayResult(it.id) == -1L } -> -1.0
            else -> 0.0
        }
    }

    private fun locationPending(loc: XrayLocation): Boolean {
        // Pending means some node is still awaiting and no node has a positive result yet.
        if (loc.nodes.none { pings.isAwaiting(it.id) }) return false
        return loc.nodes.all { (pings.displayResult(it.id) ?: 0L) <= 0L }
    }

    /**
     * Uses result rather than displayResult. Returns null for an unknown location or when no node
     * has a positive ping.
     */
    private fun connectPing(serverId: Int): Long? =
        locations[serverId]?.nodes
            ?.mapNotNull { pings.result(it.id) }
            ?.filter { it > 0L }
            ?.minOrNull()

    private fun isLocationDead(serverId: Int): Boolean {
        // An unknown location is never dead, while one with no nodes counts as dead.
        val nodes = locations[serverId]?.nodes ?: return false
        return nodes.all { pings.isDead(it.id) }
    }

    private fun locationCity(loc: XrayLocation): String? =
        loc.nodes.mapNotNull { it.city }.distinct().singleOrNull()

    // Measured nodes first, then unmeasured ones, failed ones last.
    private fun nodesByPing(loc: XrayLocation): List<XrayProfile> =
        loc.nodes.sortedBy { node ->
            val ping = pings.result(node.id)
            when {
                // Half of MAX keeps unmeasured nodes ahead of failed ones, which use MAX.
                ping == null -> Long.MAX_VALUE / 2
                ping <= 0L -> Long.MAX_VALUE
                else -> ping
            }
        }

    private fun recomputePings() {
        fun withPing(server: ServerDto): ServerDto {
            val location = locations[server.id] ?: return server
            val ping = locationPing(location)
            val pending = locationPending(location)
            return if (ping != server.pingMs || pending != server.pingPending) {
                server.copy(pingMs = ping, isFavorite = false, pingPending = pending)
            } else {
                server
            }
        }

        // Retries when _servers changed concurrently, and stops early when no ping changed.
        while (true) {
            val current = _servers.value
            val updated = current.map { withPing(it) }
            if (updated == current || _servers.compareAndSet(current, updated)) break
        }
        // The selected and auto servers are separate copies, so they need their own update.
        _selectedServer.value?.let { selected ->
            val updated = withPing(selected)
            if (updated != selected) {
                _selectedServer.value = updated
            }
        }
        _autoSelectedServer.value?.let { auto ->
            val updated = withPing(auto)
            if (updated != auto) {
                _autoSelectedServer.value = updated
            }
        }
    }

    fun autoCandidates(includeDisabled: Boolean = false): List<ServerDto> {
        val excluded = RemoteConfig.current.autoExcludedCountries
        val disabled = if (includeDisabled) emptySet() else apiService.getDisabledAutoSelectServers()
        return _servers.value.filter {
            // Auto, gaming servers and ids without a location are never candidates. Country codes
            // are compared in upper case, and disabled ids are compared as strings.
            it.id != -1 && locations.containsKey(it.id) && !it.isGaming
                && it.countryCode.uppercase() !in excluded && it.id.toString() !in disabled
        }
    }

    fun selectServer(server: ServerDto) {
        val previous = _selectedServer.value
        _selectedServer.value = server
        apiService.saveSelectedServer(server.id, server.name)
        if (server.id != -1) {
            // Choosing Auto keeps the current auto pick, while a specific server clears it.
            _autoSelectedServer.value = null
        }

        when (_vpnState.value) {
            is VpnState.Connected, is VpnState.Connecting, is VpnState.Preparing -> {
                val sessionId = apiService.getLastConnectedServerId()
                // The same server as before: nothing new was chosen.
                val unchanged = previous?.id == server.id
                // The server the current session already uses.
                val redundant = server.id != -1 && server.id == sessionId
                // Reconnects only for a real change during an active or starting session. The
                // failover state is reset because this is the user's own choice.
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

    fun toggleConnect() {
        val liveSession = XrayVpnService.session.value > 0
        when (_vpnState.value) {
            is VpnState.Connected, is VpnState.Connecting, is VpnState.Preparing -> {
                connectJob?.cancel()
                disconnect()
            }

            else -> {
                // The service can still hold a session while the state says otherwise. In that
                // case the tap stops it instead of starting a new one.
                if (liveSession) {
                    connectJob?.cancel()
                    disconnect()
                    return
                }
                if (isSubscriptionExpired()) {
                    return
                }
                autoFailovers = 0
                relinkedLocation = null
                launchConnect()
            }
        }
    }

    private fun launchConnect() {
        // Cancels recovery and any earlier attempt so that only one connect runs at a time.
        recoveryJob?.cancel()
        connectJob?.cancel()
        connectJob = viewModelScope.launch { connect() }
    }

    private fun failConnect() {
        val sessionId = XrayVpnService.session.value
        // If the service still has a session, it is reported as connected rather than as an error.
        _vpnState.value = if (sessionId > 0) VpnState.Connected(sessionId) else VpnState.Error
    }

}

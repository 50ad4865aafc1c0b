package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.HostPriority
import com.zenvifen.vpn.xray.LocationConfig
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private var connectJob: Job? = null
    private var recoveryJob: Job? = null

    private val apiService = ApiService(app)

    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)
    // Текущий выбор пользователя: -1 (авто) или конкретный id локации.
    private val _selectedServer = MutableStateFlow<ServerDto?>(null)

    private val _servers = MutableStateFlow<List<ServerDto>>(emptyList())

    // id локации → собранная Xray-локация.
    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    // Split tunneling state. "EXCLUDE" = all apps use VPN except selected;
    // "INCLUDE" = only selected apps use VPN.
    private val _splitAppsInclude = MutableStateFlow<Set<String>>(emptySet())
    private val _splitAppsExclude = MutableStateFlow<Set<String>>(emptySet())
    private val _splitMode = MutableStateFlow("EXCLUDE")

    private val pings = PingMonitor(viewModelScope)
    private val pingsUpdatedAt = pings.updatedAt

    // Why there are no servers right now; null = ok.
    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)
    private val _hwidSlots = MutableStateFlow<HwidSlotsDto?>(null)
    private val _account = MutableStateFlow<UserDto?>(null)
    private val devices: StateFlow<List<DeviceDto>> = _devices

    // Server picked by auto-selection; cleared on disconnect.
    private val _autoSelectedServer = MutableStateFlow<ServerDto?>(null)

    /**
     * Builds a JSON diagnostics report from the current flow values. Each flow is read separately,
     * so the sections can reflect slightly different moments.
     */
    internal fun diagnosticsSnapshot(): JsonObject {
        fun iso(ms: Long?): JsonElement =
            if (ms == null) JsonNull.INSTANCE else JsonPrimitive(Instant.ofEpochMilli(ms).toString())

        val servers = _servers.value
        val locationNames = servers.associate { it.id to ServerFormat.displayName(it) }
        val state = _vpnState.value
        val activeId = apiService.lastConnectedServerId
        val activeNode = locations[activeId]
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
                // null unless the state is Connected.
                add("connectedAt", state.let { iso((it as? VpnState.Connected)?.startTime) })
                // Empty unless connected, and also empty when the active id has no matching server
                // in the list.
                addProperty("location", if (state is VpnState.Connected) locationNames[activeId] ?: "" else "")
                addProperty(
                    "locationKind",
                    if (state is VpnState.Connected) activeNode?.kind?.name?.lowercase() ?: "" else "",
                )
                val sel = _selectedServer.value
                addProperty("selection", sel?.let {
                    // "Авто" covers both no selection and the id -1. Otherwise the display name is
                    // used, falling back to the server's own name.
                    if (it.id == -1) "Авто" else locationNames[it.id] ?: it.name
                } ?: "Авто")
                addProperty("dns", apiService.getDnsProvider())
                addProperty("siteMode", mode)
                add("siteRules", JsonObject().apply {
                    addProperty("total", siteRules.size)
                    addProperty("on", siteRules.count { it.on })
                })
                // Counts only the app set of the current mode, so the other mode's selections are
                // not included.
                addProperty("splitApps", (if (mode == "INCLUDE") _splitAppsInclude else _splitAppsExclude).value.size)
            })
            val issue = _subscriptionIssue.value
            add("subscription", JsonObject().apply {
                addProperty("locations", locations.size)
                // Total node count across all locations.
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
                        // A null device list counts as 0 used.
                        addProperty("used", (slots.devices ?: emptyList()).size)
                        addProperty("full", slots.full)
                        addProperty("thisDevice", slots.thisDeviceRegistered)
                    })
                }
            })
            add("servers", JsonArray().apply {
                // Sorted by id because ConcurrentHashMap iteration order is unspecified, which
                // keeps the report order stable.
                locations.values.sortedBy { it.id }.forEach { location ->
                    add(JsonObject().apply {
                        addProperty("id", location.id)
                        // Falls back to the location's own name when the server list has no entry
                        // for this id.
                        addProperty("title", locationNames[location.id] ?: location.fallbackName)
                        addProperty("kind", location.kind.name.lowercase())
                        add("nodes", JsonArray().apply {
                            location.nodes.forEach { node ->
                                add(JsonObject().apply {
                                    addProperty("name", node.name)
                                    addProperty("priority", node.priority)
                                    node.city?.let { addProperty("city", it) }
                                    // Negative ping results are reported as 0. A node with no
                                    // result gets no "ping" key.
                                    pings.result(node.id)?.let { addProperty("ping", it.coerceAtLeast(0L)) }
                                    nodeAddress(node.config)?.let { addProperty("address", it) }
                                })
                            }
                        })
                    })
                }
            })
            add("pingsUpdatedAt", iso(pingsUpdatedAt.value))
        }
    }

    /** "host:port" первого узла конфига, либо null. */
    private fun nodeAddress(config: String): String? = runCatching {
        val settings = JsonParser.parseString(config).asJsonObject
            .getAsJsonArray("outbounds").get(0).asJsonObject
            .getAsJsonObject("settings")
        // Looks in "vnext" first, then "servers", then the settings object itself.
        val node = settings.getAsJsonArray("vnext")?.get(0)?.asJsonObject
            ?: settings.getAsJsonArray("servers")?.get(0)?.asJsonObject
            ?: settings
        val address = node.get("address")?.asString ?: return@runCatching null
        // The port is appended only when present, for example "a.example:443". Without a port,
        // only the address is returned.
        address + (node.get("port")?.let { ":${it.asInt}" } ?: "")
    }.getOrNull()


    /** Локация как XrayProfile; kind передаётся флагами antijam/gaming. */
    private fun locationProfile(loc: XrayLocation) = XrayProfile(
        id = loc.id,
        name = displayTitle(loc),
        countryCode = loc.countryCode,
        cityMapKey = locationName(loc),
        routingConfig = locationConfig(loc),
        antijamEnabled = loc.kind == NodeKind.ANTIJAM,
        gamingEnabled = loc.kind == NodeKind.GAMING,
    )

    /**
     * Узлы локации делятся по пингу (порог priorityNormalPingMs) на primary
     * и reserve; конфиг собирается из обеих групп.
     */
    private fun locationConfig(loc: XrayLocation): String {
        // Nodes are split into primary and reserve using the current ping results and the remote
        // threshold. The config is built from both groups.
        val groups = HostPriority.split(
            nodes = nodesByPing(loc),
            results = pings::result,
            normalPingMs = RemoteConfig.current.priorityNormalPingMs,
        )
        // Logged only when some nodes fell into reserve.
        if (groups.reserve.isNotEmpty()) {
            Log.i(
                "MainViewModel",
                "${loc.countryCode}/${loc.kind}: primary ${groups.primary.map { it.name }}, " +
                    "reserve ${groups.reserve.map { it.name }}",
            )
        }
        return LocationConfig.build(groups.primary, groups.reserve)
    }

    fun disconnect() {
        recoveryJob?.cancel()
        connectJob?.cancel()
        // finishConnect("cancel") is called here only when XrayVpnService.session is not positive.
        if (XrayVpnService.session.value <= 0L) {
            finishConnect("cancel")
        }
        viewModelScope.launch {
            // The auto-selected server is cleared on every disconnect, including service-initiated
            // ones that go through onVpnServiceDisconnected.
            _autoSelectedServer.value = null
            _vpnState.value = VpnState.Disconnected
            Log.d("MainViewModel", "Disconnect requested and state updated")
        }
    }

    /** Handled the same way as a user disconnect. */
    fun onVpnServiceDisconnected() = disconnect()

    /** Saves the servers excluded from auto-select. */
    fun saveDisabledAutoSelectServers(serverIds: Set<String>) {
        apiService.saveDisabledAutoSelectServers(serverIds)
    }

}

package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.ServerFormat
import com.zenvifen.vpn.utils.WhitelistDetector
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.XrayLocation
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"

        /**
         * Id -1 marks the Auto choice; the recovery and whitelist paths compare selection ids
         * against it.
         */
        private val AUTO_SERVER = ServerDto(-1, "Auto", "auto", true, 0.0, null)
    }

    // Automatic failovers done since the last manual reset.
    private var autoFailovers = 0

    private var recoveryJob: Job? = null

    // Location already re-linked once after a failed link check.
    private var relinkedLocation: Int? = null

    val apiService = ApiService(application)

    private val _vpnState = MutableStateFlow<VpnState>(VpnState.Disconnected)

    private val _selectedServer = MutableStateFlow<ServerDto?>(null)

    // Locations by id.
    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    private val pings = PingMonitor()

    // Returns the server to connect to, or null when none of the location's nodes answers.
    private suspend fun resolveManual(selected: ServerDto): ServerDto? {
        // A location id with no entry is returned as is, without any ping check.
        val location = locations[selected.id] ?: return selected
        if (location.nodes.any { pings.isAlive(it.id) }) return selected
        // Preparing is shown only when no node is already known alive and a probe is needed.
        _vpnState.value = VpnState.Preparing
        if (pings.probe(location.nodes)) return selected
        failConnect()
        Telemetry.recordEvent("connect", location.countryCode, location.kind, false, "unreachable")
        val app = getApplication<Application>()
        FoxToast.show(app, app.getString(R.string.location_unreachable, displayTitle(location)))
        return null
    }

    private fun displayTitle(loc: XrayLocation): String {
        val app = getApplication<Application>()
        val name = locationName(loc)
        val badge = ServerFormat.badge(app, loc.kind)
        return if (badge != null) app.getString(R.string.location_with_badge, name, badge)
        else name
    }

    private fun onLinkCheckFailed() {
        if (_vpnState.value !is VpnState.Connected) return
        val app = getApplication<Application>()
        val loc = locations[apiService.lastConnectedServerId] ?: return
        val selectedAtFailure = _selectedServer.value?.id
        val sessionAtFailure = XrayVpnService.session.value
        // Snapshot taken before any suspension, so recovery steps are dropped if the user or
        // service moved on meanwhile.
        val generationAtFailure = XrayVpnService.generation.value

        // True while selection, session, generation and connected location are unchanged since the failure.
        fun stillCurrent(): Boolean =
            _selectedServer.value?.id == selectedAtFailure &&
                XrayVpnService.session.value == sessionAtFailure &&
                XrayVpnService.generation.value == generationAtFailure &&
                apiService.lastConnectedServerId == loc.id &&
                _vpnState.value is VpnState.Connected

        // Only one recovery runs at a time; a newer failure replaces the older attempt.
        recoveryJob?.cancel()
        recoveryJob = viewModelScope.launch {
            // First failure on this location: reconnect in place if its nodes still answer.
            if (relinkedLocation != loc.id) {
                // Set before probing, so a second failure on the same location goes straight to
                // failover instead of another re-link.
                relinkedLocation = loc.id
                if (pings.probe(loc.nodes) && stillCurrent()) {
                    Log.i(TAG, "link check failed, reconnecting ${loc.countryCode} with fresh node order")
                    launchConnect()
                    return@launch
                }
            }
            if (!stillCurrent()) return@launch
            // Marking these nodes dead keeps the next connect from choosing them again.
            pings.markDead(loc.nodes.map { it.id })

            val selected = _selectedServer.value
            // Manual selections, and Auto after three failovers in a row, switch to Auto instead
            // of reconnecting.
            if (selected == null || selected.id != -1 || autoFailovers >= 3) {
                // Auto that is already exhausted, or failover turned off, only tells the user
                // there is no traffic.
                if (_selectedServer.value?.id == -1 || !apiService.isAutoFailover) {
                    FoxToast.show(app, app.getString(R.string.location_no_traffic, displayTitle(loc)))
                    return@launch
                }
                FoxToast.show(app, app.getString(R.string.location_failover, displayTitle(loc)))
                if (stillCurrent()) selectServer(AUTO_SERVER)
                return@launch
            }

            autoFailovers++
            FoxToast.show(app, app.getString(R.string.location_failover, displayTitle(loc)))
            // A failing whitelist detection is ignored; only a successful result is reported.
            runCatching { WhitelistDetector.detect(app) }.getOrNull()?.let { NetMonitor.report(it) }
            if (stillCurrent()) launchConnect()
        }
    }

    private fun onWhitelistChanged(restricted: Boolean) {
        if (_vpnState.value !is VpnState.Connected) return
        // Only the Auto selection moves on whitelist changes; manual choices stay put.
        if (_selectedServer.value?.id != -1) return
        val location = locations[apiService.lastConnectedServerId] ?: return
        if (!AutoPolicy.shouldSwitch(location.kind, restricted)) return
        val app = getApplication<Application>()
        Log.i(TAG, "whitelist ${if (restricted) "on" else "off"}: auto leaves ${location.countryCode}/${location.kind}")
        FoxToast.show(
            app,
            app.getString(if (restricted) R.string.auto_whitelist_on else R.string.auto_whitelist_off)
        )
        // A whitelist switch starts a fresh cycle, so earlier failovers and re-links no longer
        // count.
        autoFailovers = 0
        relinkedLocation = null
        launchConnect()
    }

    // Epoch millis as an ISO-8601 string, or JSON null when unset.
    private fun iso(ms: Long?): JsonElement =
        if (ms != null && ms > 0L) JsonPrimitive(Instant.ofEpochMilli(ms).toString())
        else JsonNull.INSTANCE
}

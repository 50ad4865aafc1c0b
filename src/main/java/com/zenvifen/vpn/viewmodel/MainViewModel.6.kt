package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.DeviceDto
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.vpn.XrayVpnService
import com.zenvifen.vpn.xray.NoSubscriptionException
import com.zenvifen.vpn.xray.XrayLocation
import com.zenvifen.vpn.xray.XrayProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class MainViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var lastSubscriptionFetchAt = 0L

    private var loadJob: Job? = null

    @Volatile
    private var subscriptionMissing = false

    @Volatile
    private var telemetrySentAt = 0L

    private val _selectedServer = MutableStateFlow<ServerDto?>(null)

    /** Subscription profiles by id. */
    private val profiles = ConcurrentHashMap<Int, XrayProfile>()

    /** Servers grouped into locations, keyed by server id; each location carries its node list. */
    private val locations = ConcurrentHashMap<Int, XrayLocation>()

    /** Latency monitor for the server nodes. */
    private val pings = PingMonitor(
        cache = app.appContext.getSharedPreferences("ping-cache", Context.MODE_PRIVATE),
        filter = app.settings.pingFilter,
    )

    /** Problem with the subscription (missing or failed fetch), or null when there is none. */
    private val _subscriptionIssue = MutableStateFlow<SubscriptionIssue?>(null)

    /** Devices registered to the current account. */
    private val _devices = MutableStateFlow<List<DeviceDto>>(emptyList())

    /** Sends a telemetry report while logged in; the selected auto server is reported as "AUTO". */
    fun sendTelemetry() {
        if (!apiService.isLoggedIn) return
        val now = System.currentTimeMillis()
        // Send at most every 10 minutes.
        if (now - telemetrySentAt < 600_000L) return
        // Stamped before the launch so repeated calls within the window skip while a send is still
        // running.
        telemetrySentAt = now

        viewModelScope.launch {
            val samples = Telemetry.take()
            val srv = _selectedServer.value
            val serverLabel = when {
                srv == null -> ""
                srv.id == -1 -> "AUTO"
                else -> locations[srv.id]
                    ?.let { "${it.countryCode.uppercase()}:${Telemetry.kindName(it.kind)}" }
                    ?: ""
            }
            val report = Telemetry.buildReport(
                context = getApplication(),
                samples = samples,
                deviceId = apiService.deviceId,
                vpnConnected = XrayVpnService.session.value > 0L,
                currentServerLabel = serverLabel,
                publicIp = apiService.publicIp(),
                recentState = NetMonitor.recentState(),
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
        // A thrown error counts as not revoked.
        val revoked = runCatching { apiService.revokeDevice(deviceId) }.getOrDefault(false)
        if (revoked) {
            _devices.value = _devices.value.filterNot { it.id == deviceId }
            refreshAccount()
        }
        return revoked
    }

    fun loadServers(force: Boolean = false) {
        // A non-forced call is dropped while a load is running. A forced call always starts a new
        // job.
        if (loadJob?.isActive == true && !force) return
        loadJob = viewModelScope.launch {
            // Show the cached subscription first so the list is not empty while the download runs.
            if (profiles.isEmpty()) showSubscription(subscriptions.cached())

            // Measure the servers already known before the subscription download.
            pings.refresh(nodeGroups(), force = force)

            val now = System.currentTimeMillis()
            // Fetch at most once a minute unless forced or empty. For example, with the last fetch
            // at 0 ms, a call at 30 000 ms skips and one at 60 000 ms fetches.
            if (force || profiles.isEmpty() || now - lastSubscriptionFetchAt >= 60_000L) {
                // Stamped before the fetch, so a failed fetch still counts toward the wait.
                lastSubscriptionFetchAt = now
                refreshSubscription()
                // Measured again because the fetched subscription may have changed the locations.
                pings.refresh(nodeGroups(), force = false)
            }
        }
    }

    /** Server groups to measure: the node list of each location. */
    private fun nodeGroups(): List<List<XrayProfile>> = locations.values.map { it.nodes }

    private suspend fun refreshSubscription() {
        try {
            val parsed = subscriptions.refresh()
            // Cleared on every successful fetch, even one that yields no servers.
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
            // Shown only when nothing is loaded, so servers from an earlier load stay usable.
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
            // Rethrown so the catch-all below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            Log.w("MainViewModel", "subscription refresh failed: ${e.message}")
            // Only this branch clears the stamp, so the next loadServers call retries at once; an
            // HTTP error or a missing subscription keeps the 60-second wait.
            lastSubscriptionFetchAt = 0L
            if (profiles.isEmpty()) {
                _subscriptionIssue.value = SubscriptionIssue.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

}

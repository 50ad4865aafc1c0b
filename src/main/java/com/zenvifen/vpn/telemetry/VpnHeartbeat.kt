package com.zenvifen.vpn.telemetry

import android.content.Context
import android.os.PowerManager
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.vpn.XrayVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * VPN-session heartbeat — liveness signal sent to the server while a session
 * runs. Sends are decoupled from UI lifecycle.
 *
 * Cadence is screen-state-aware: while the screen is dark the periodic ping
 * drops to 20 minutes. The session-end flush (send(false)) always fires
 * regardless.
 */
object VpnHeartbeat {

    private const val INTERVAL_MS = 10 * 60 * 1000L
    private const val SCREEN_OFF_INTERVAL_MS = 20 * 60 * 1000L
    // First heartbeat fires this long after a session starts.
    private const val FIRST_DELAY_MS = 20_000L

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    @Volatile private var api: ApiService? = null

    @Synchronized
    fun start(context: Context) {
        if (job?.isActive == true) return
        val appCtx = context.applicationContext
        job = scope.launch {
            var wasOn = false
            // collectLatest cancels the running ping loop whenever the session value changes.
            // Ending a session, or starting a new one, stops the old while(true). A new session
            // waits FIRST_DELAY_MS again.
            XrayVpnService.session.collectLatest { epoch ->
                if (epoch <= 0L) {
                    // wasOn limits the end-of-session send to once, and only after a session was
                    // seen. An initial 0 sends nothing.
                    if (wasOn) { wasOn = false; send(appCtx, false) }
                } else {
                    wasOn = true
                    delay(FIRST_DELAY_MS)
                    if (!isActive) return@collectLatest   // heartbeat loop stopped
                    send(appCtx, true)
                    while (true) {
                        val interval = if (screenOn(appCtx)) INTERVAL_MS else SCREEN_OFF_INTERVAL_MS
                        delay(interval)
                        if (!isActive) return@collectLatest   // heartbeat loop stopped
                        send(appCtx, true)
                    }
                }
            }
        }
    }

    private fun screenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // With no PowerManager the screen counts as on, giving the shorter 10-minute interval.
        return pm?.isInteractive != false
    }

    private suspend fun send(context: Context, vpnOn: Boolean) {
        // One ApiService is created on first send and reused afterwards.
        val a = api ?: ApiService(context).also { api = it }
        // Logged out means nothing is sent, including the session-end flush.
        if (!a.isLoggedIn()) return
        a.sendHeartbeat(vpnOn)
    }
}

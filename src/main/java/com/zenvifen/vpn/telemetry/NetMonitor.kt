package com.zenvifen.vpn.telemetry

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.utils.WhitelistDetector
import com.zenvifen.vpn.utils.WhitelistState
import com.zenvifen.vpn.viewmodel.WhitelistTrend
import com.zenvifen.vpn.vpn.XrayVpnService
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Ambient network-condition monitor — one single authority for the whole UI.
 *
 * One loop, started by [acquire] when the first UI owner appears and stopped
 * by [release] when the last one leaves, keeps a fresh [WhitelistState]
 * available everywhere. A first "restricted" read is re-probed once before it
 * is published, unless the trend already holds "restricted".
 *
 * Telemetry piggybacks on the same measurement instead of a second stream:
 * `Telemetry.recordNetSample` receives each sample while the operator has
 * sampling enabled.
 */
object NetMonitor {

    private const val TAG = "NetMonitor"

    // Probe interval used when `net_sample_minutes` from the remote config is 0.
    private const val UI_ONLY_INTERVAL_MS = 2 * 60 * 1000L
    // Screen-off floor: never sample more often than this while the display
    // is off.
    private const val SCREEN_OFF_MIN_INTERVAL_MS = 15 * 60 * 1000L
    private const val TICK_MS = 15_000L
    // The published state counts for the UI/telemetry for at most this long
    // after its timestamp — guards against a stale flag showing restricted
    // indefinitely.
    private const val FRESH_MS = 10 * 60 * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null
    @Volatile private var appContext: Context? = null
    /** UI owners currently alive; loop runs iff non-empty. */
    private val owners: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val _state = MutableStateFlow<WhitelistState?>(null)
    /** Last completed sample (null until the first one lands). */
    val state: StateFlow<WhitelistState?> = _state.asStateFlow()

    /** Sustained-restriction flag. */
    private val trend = WhitelistTrend(minimumHoldMs = WhitelistTrend.DEFAULT_HOLD_MS)
    private val _restricted = MutableStateFlow<Boolean?>(null)
    val restricted: StateFlow<Boolean?> = _restricted.asStateFlow()

    @Volatile private var lastAt: Long = 0L

    fun acquire(context: Context, owner: String) {
        appContext = context.applicationContext
        // The cadence follows the remote net_sample_minutes — make sure the
        // config is loading even when the ambient loop is the first thing this
        // process starts.
        RemoteConfig.init(context)
        // Metrics are initiated alongside the ambient loop.
        Telemetry.init(context)
        owners.add(owner)
        ensureLoop()
    }

    fun release(owner: String) {
        owners.remove(owner)
        if (owners.isEmpty()) { job?.cancel(); job = null }
    }

    /** Restricted right now AND the sample is fresh. */
    fun isRestrictedNow(): Boolean {
        // No sample yet counts as not restricted.
        val s = _state.value ?: return false
        return s == WhitelistState.RESTRICTED &&
            SystemClock.elapsedRealtime() - lastAt < FRESH_MS
    }

    /** Most recent sample ("normal"|"restricted"|"offline"), null when stale. */
    fun recentState(): String? {
        if (SystemClock.elapsedRealtime() - lastAt >= FRESH_MS) return null
        return _state.value?.let { stateName(it) }
    }

    /**
     * Record an externally computed sample — no extra probe. CHECKING carries
     * no information; ignore it instead of wiping the flag with a non-answer.
     */
    fun report(s: WhitelistState) {
        if (s == WhitelistState.CHECKING) return
        record(s)
    }

    /**
     * One loop with two regimes. Screen on: tick every 15 s, actually sample
     * every net_sample_minutes (or UI_ONLY_INTERVAL_MS when that is 0).
     * Screen off: tick every minute and sample no more often than
     * SCREEN_OFF_MIN_INTERVAL_MS.
     */
    private fun ensureLoop() {
        // A second owner's acquire reuses the running loop instead of starting another.
        if (job?.isActive == true) return
        job = scope.launch {
            // Checking owners here as well as cancelling in release means the loop also stops at
            // its next pass once the set is empty.
            while (isActive && owners.isNotEmpty()) {
                val mins = RemoteConfig.current.netSampleMinutes
                // mins is multiplied as Long, so 5 minutes gives 300000 ms. A value of 0 or less
                // falls back to the 2-minute UI cadence.
                val sendMs = if (mins > 0) mins * 60_000L else UI_ONLY_INTERVAL_MS
                val screenOn = screenOn()
                // Screen-off floor: hold the dark-screen sample cadence at no
                // less than 15 minutes, otherwise use the screen-on cadence.
                val effectiveMs = if (screenOn) sendMs else maxOf(sendMs, SCREEN_OFF_MIN_INTERVAL_MS)
                // lastAt == 0L forces a sample on the first pass. The 5 s slack absorbs delay
                // overshoot. With the 2-minute default and 15 s ticks, a sample is due from 115 s.
                // Without the slack, a tick landing just under 120 s would push the sample to
                // about 135 s.
                if (lastAt == 0L || SystemClock.elapsedRealtime() - lastAt >= effectiveMs - 5_000) sample()
                // The display is read again after the sample, so the wait follows the current
                // screen state rather than the one read before probing.
                delay(if (screenOn()) TICK_MS else 60_000L)
            }
        }
    }

    /** Is the display currently on? Conservative default = on, so a probe that
     *  can't read the state never wrongly delays a legitimate sample. */
    private fun screenOn(): Boolean {
        val ctx = appContext ?: return true
        val pm = ctx.getSystemService(PowerManager::class.java)
        return pm?.isInteractive ?: true
    }

    /**
     * One measurement, graduated confirmation. Anything but RESTRICTED is
     * published straight away — only a RESTRICTED first read is re-probed,
     * and it is published only when the re-read agrees. A RESTRICTED first
     * read while the trend already holds "restricted" publishes without the
     * second probe.
     */
    private suspend fun sample() {
        // Returning before lastAt changes means the next tick tries again.
        val ctx = appContext ?: return
        val first = try {
            WhitelistDetector.detect(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "check failed: ${e.message}")
            return   // keep the last data; a transient failure is not a verdict
        }
        // A trend that already reads restricted counts as confirmation, so only a restricted read
        // that would newly raise the flag pays for a second probe.
        if (first != WhitelistState.RESTRICTED || _restricted.value == true) {
            record(first)
            return
        }
        val second = try {
            WhitelistDetector.detect(ctx)
        } catch (e: Exception) {
            null
        }
        if (second == WhitelistState.RESTRICTED) {
            record(first)
        } else {
            Log.i(TAG, "restricted not confirmed ($second)")
            // A refuted RESTRICTED still carries information — publish the re-read.
            if (second != null) record(second)
        }
    }

    private fun record(s: WhitelistState) {
        lastAt = SystemClock.elapsedRealtime()
        _state.value = s
        // the trend decides the sustained-restriction flag for the UI
        synchronized(trend) { trend.update(s); _restricted.value = trend.restricted }
        // Feed telemetry (only while the operator samples), together with
        // whether a VPN session is running.
        if (RemoteConfig.current.netSampleMinutes > 0) {
            Telemetry.recordNetSample(stateName(s), XrayVpnService.session.value > 0)
        }
    }

    /**
     * CHECKING and any other non-normal state are reported as "offline".
     */
    private fun stateName(s: WhitelistState): String = when (s) {
        WhitelistState.NORMAL -> "normal"
        WhitelistState.RESTRICTED -> "restricted"
        else -> "offline"
    }
}

package com.zenvifen.vpn.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.demo.Demo
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.xray.FragmentHosts
import com.zenvifen.vpn.xray.FragmentPlan
import com.zenvifen.vpn.xray.FragmentSpec
import com.zenvifen.vpn.xray.XrayConfigBuilder
import com.zenvifen.vpn.xray.XrayCore
import com.zenvifen.vpn.xray.XrayProfile
import java.net.Inet4Address
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Measures per-node latency through xray-core. Every node of a round claims a
 * [ProbeResults.Ticket] before the round starts, so [ProbeResults] can reject results
 * of a superseded round.
 */
class PingMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,           // called whenever displayed results change
) {
    // Cached key of the active network, re-read at most every 250 ms.
    private var networkKeyAt = Long.MIN_VALUE
    private var cachedNetworkKey = "offline"

    // null = never tried, > 0 = ms, FAILED = tried & failed.
    private val results = ProbeResults(::networkKey, SystemClock::elapsedRealtime)

    @Synchronized
    private fun networkKey(): String {
        val now = SystemClock.elapsedRealtime()
        val at = networkKeyAt
        // The explicit check for Long.MIN_VALUE matters because now - Long.MIN_VALUE overflows to
        // a negative number, which is below 250 and would keep returning the initial "offline" key
        // forever.
        if (at != Long.MIN_VALUE && now - at < 250L) return cachedNetworkKey
        val key = readNetworkKey()
        cachedNetworkKey = key
        networkKeyAt = now
        return key
    }

    /** Identifies the active network by its handle, interface name and IPv4 addresses. */
    private fun readNetworkKey(): String = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // With no active network, and for any exception thrown while reading, the key is
        // "offline".
        val network = connectivity?.activeNetwork ?: return@runCatching "offline"
        val properties = connectivity.getLinkProperties(network)
        val ipv4 = properties?.linkAddresses?.filter { it.address is Inet4Address }
        "$network:${properties?.interfaceName}:$ipv4"
    }.getOrDefault("offline")

    fun result(nodeId: Int): Long? = results.get(nodeId)

    /** What the UI shows: while a node is part of a running round, only its result from
     *  that round (null until it arrives); otherwise the stored result. */
    fun displayResult(nodeId: Int): Long? =
        if (nodeId in inRound) roundFresh[nodeId] else results[nodeId]

    /** True when the latest stored result is a successful ping. */
    fun isAlive(nodeId: Int): Boolean = (results[nodeId] ?: 0L) > 0L

    /** True when the latest stored result is [FAILED], as opposed to "never measured". */
    fun isDead(nodeId: Int): Boolean = results[nodeId] == FAILED

    /** Forget results of nodes that no longer exist. */
    fun retain(nodeIds: Set<Int>) = results.retain(nodeIds)

    /**
     * Forget everything measured, including the round state and the shared round
     * timestamp.
     */
    fun clear() {
        results.clear()
        inRound.clear()
        roundFresh.clear()
        // With lastRoundAt reset, the next refresh re-measures every node.
        lastRoundAt = 0
        _updatedAt.value = null
    }

    /** Discard the results of [nodeIds] and record them as failed. */
    fun markDead(nodeIds: Collection<Int>) {
        results.invalidate(nodeIds)
        // Each node gets a new ticket that is recorded as FAILED straight away.
        for (id in nodeIds) results.record(results.begin(id), FAILED)
        onChanged()
    }

    private val _updatedAt = MutableStateFlow<Long?>(null)
    /** Wall time at which the last shared round finished; null until then or after [clear]. */
    val updatedAt: StateFlow<Long?> = _updatedAt.asStateFlow()

    // Start time of the last shared round. Rounds started within [freshMs] of it only
    // measure nodes that have no result yet.
    @Volatile private var lastRoundAt = 0L
    /**
     * This is read on every use, so a config change applies to the next refresh. For example, 15
     * minutes gives 900_000 ms.
     */
    private val freshMs get() = RemoteConfig.current.pingRefreshMinutes * 60_000L

    // True while ANY round is still measuring.
    private val _measuring = MutableStateFlow(false)
    val measuring: StateFlow<Boolean> = _measuring.asStateFlow()
    // Rounds can overlap; measuring stays true until the LAST one finishes.
    private val activeRounds = java.util.concurrent.atomic.AtomicInteger(0)

    // Nodes with a measurement in progress, so the same node is never measured by two
    // rounds at once.
    private val inFlight: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap())

    // Concurrent measurements: regular rounds and priority probes use separate limits.
    private val slots = Semaphore(6)
    private val prioritySlots = Semaphore(8)

    // Nodes of the running round(s), and the results they got in that round.
    // roundFresh entries are only added for ids that are in inRound.
    private val inRound: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap())
    private val roundFresh = ConcurrentHashMap<Int, Long>()

    /** True while a node is part of a running round and has no result from it yet. */
    fun isAwaiting(nodeId: Int): Boolean = nodeId in inRound && !roundFresh.containsKey(nodeId)

    /**
     * Measure the nodes of [groups] that are not already part of a round; all groups are
     * measured concurrently.
     *
     * A shared round (when [force] is set or the last shared round is older than
     * [freshMs]) re-measures every such node, advances [lastRoundAt] and stamps
     * [updatedAt] when it finishes. Otherwise only nodes without a result are measured.
     */
    fun refresh(groups: List<List<XrayProfile>>, force: Boolean) {
        // lastRoundAt starts at 0 and is reset to 0 by clear, so the next refresh after either is
        // always a shared round.
        val shared = force || System.currentTimeMillis() - lastRoundAt >= freshMs
        val pending = groups.map { group ->
            group.filter { it.id !in inRound && (shared || results[it.id] == null) }
        }.filter { it.isNotEmpty() }
        // When nothing is pending, no round starts, lastRoundAt stays unchanged and updatedAt is
        // not stamped.
        if (pending.isEmpty()) return
        // This is set before the workers launch, so a refresh called moments later sees a fresh
        // round and only measures nodes that have no result.
        if (shared) lastRoundAt = System.currentTimeMillis()
        // Put the nodes into this round and drop any result they got in an earlier one.
        for (group in pending) for (node in group) {
            // Removing the previous entry before adding the node makes displayResult show null
            // (pending) rather than a value from an earlier round.
            roundFresh.remove(node.id); inRound += node.id
        }
        onChanged()
        // Claim a ticket per node BEFORE the workers start.
        val tickets = pending.flatten().associate { it.id to results.begin(it.id) }
        scope.launch {
            activeRounds.incrementAndGet(); _measuring.value = true
            try {
                // coroutineScope waits for every group. If one group throws, the others are
                // cancelled and updatedAt is not stamped.
                coroutineScope { pending.forEach { group -> launch { measureGroup(group, tickets) } } }
                // Only shared rounds update the timestamp shown to the user.
                if (shared) _updatedAt.value = System.currentTimeMillis()
            } finally {
                // This runs in finally, so cancellation still lowers the count; measuring stays
                // true while any other round is still counted.
                _measuring.value = activeRounds.decrementAndGet() > 0
            }
        }
    }

    private suspend fun measureGroup(
        group: List<XrayProfile>,
        tickets: Map<Int, ProbeResults.Ticket>,
    ) {
        try {
            coroutineScope {
                for (node in group) launch {
                    val ticket = tickets.getValue(node.id)
                    // Null means another round holds the node in inFlight. Its ticket is still
                    // released in the finally block below.
                    val ping = measureWithRetry(node) ?: return@launch
                    // record() rejects results whose ticket has been superseded.
                    if (!results.record(ticket, ping)) return@launch
                    // Only reveal while the node is still part of a round.
                    if (node.id in inRound) roundFresh[node.id] = ping
                    // Results stream in as they complete.
                    onChanged()
                }
            }
        } finally {
            // Release every ticket, also when the group fails or is cancelled.
            for (node in group) results.finish(tickets.getValue(node.id))
            // Once the node leaves inRound, displayResult falls back to the stored result.
            for (node in group) { inRound -= node.id; roundFresh.remove(node.id) }
            onChanged()
        }
    }

    /**
     * Measure [node]; on failure retry after [RETRY_DELAY_MS] in fallback mode, then try
     * fragmentation. Returns null when another round is already measuring the node.
     */
    private suspend fun measureWithRetry(node: XrayProfile): Long? {
        // add returns false when the id is already present, which is what makes the claim atomic
        // across rounds.
        if (!inFlight.add(node.id)) return null      // another round is on it
        try {
            val ms = measureOnce(node)
            if (ms > 0) return ms

            delay(RETRY_DELAY_MS)
            val retry = measureOnce(node, fallback = true)
            if (retry > 0) return retry

            // measureOnce returns FAILED for any failed reading, so retry is FAILED here. This
            // function therefore returns a positive ms, FAILED or null, never 0.
            return tryFragment(node, false) ?: retry
        } finally {
            inFlight.remove(node.id)
        }
    }

    /**
     * Measure [node] once more with fragmentation. Skipped (null) when no fragment spec is
     * set, the node has no endpoints, or [FragmentHosts] reports that every endpoint needs
     * it already. A successful reading marks the endpoints in [FragmentHosts].
     */
    private suspend fun tryFragment(node: XrayProfile, priority: Boolean): Long? {
        val spec = FragmentSpec.current() ?: return null
        val endpoints = XrayConfigBuilder.endpoints(node.config)
        // No measurement is made when there is nothing to mark or when every endpoint is already
        // marked.
        if (endpoints.isEmpty() || endpoints.all { FragmentHosts.needs(it) }) return null
        val plan = FragmentPlan.all(spec)
        val frag = measureOnce(node, priority, plan = plan)
        if (frag > 0) {
            FragmentHosts.mark(endpoints)
            Log.i(TAG, "fragment helps ${node.name}")
        }
        return frag
    }

    companion object {
        const val FAILED = -1L   // stored verdict: "tried, unreachable" — not "unknown"
        private const val PROBE_TIMEOUT_MS = 12000L
        private const val RETRY_DELAY_MS = 1500L
        /** Only readings above this can be spikes. */
        private const val SPIKE_FLOOR_MS = 300L
        private const val TAG = "PingMonitor"

        /** True when this reading looks like congestion rather than the node: above
         *  [SPIKE_FLOOR_MS] and more than twice the previous good one (or there is none). */
        internal fun looksLikeSpike(ms: Long, previous: Long?) =
            ms > SPIKE_FLOOR_MS && (previous == null || previous <= 0 || ms > previous * 2)
    }

    private suspend fun measureOnce(
        node: XrayProfile,
        priority: Boolean = false,
        fallback: Boolean = false,
        plan: FragmentPlan? = null,
    ): Long {
        val best = measureOnceRun(priority, node, fallback, plan)
        // A failed reading is stored as FAILED; a reading that looks like a spike is
        // measured again and the lower successful value is kept.
        if (best <= 0) return FAILED.also { Telemetry.recordPing(node, it) }

        val previous = results[node.id]
        // A missing or FAILED previous result counts as "no good reading". With previous 300, a
        // reading of 700 is re-measured but 500 is not. A first reading of 350 is re-measured, and
        // anything at or below 300 never is.
        if (!looksLikeSpike(best, previous)) return best.also { Telemetry.recordPing(node, it) }

        val isolated = measureOnceRun(priority, node, fallback, plan)
        // If the second run fails, the first reading stands. For 800 followed by 320, 320 is kept.
        // Telemetry gets only the final value.
        val finalPing = if (isolated > 0) minOf(best, isolated) else best
        return finalPing.also { Telemetry.recordPing(node, it) }
    }

    private suspend fun measureOnceRun(
        priority: Boolean,
        node: XrayProfile,
        fallback: Boolean,
        plan: FragmentPlan?,
    ): Long {
        // Priority probes draw from their own permits, so they never wait behind the six slots
        // used by regular rounds.
        val gate = if (priority) prioritySlots else slots
        gate.withPermit {
            // Demo mode answers with a simulated latency; otherwise measure through xray-core.
            Demo.ping(context, node)?.let { return it }
            return withContext(Dispatchers.IO) {
                XrayCore.measureDelay(context, node, priority, fallback, plan)
            }
        }
    }

    /**
     * Probe [nodes] using the priority slots: each node is measured, retried in fallback
     * mode and then with fragmentation. Results are recorded and shown as each probe
     * settles; the outcome is whatever [runProbeBatch] reports.
     */
    suspend fun probe(nodes: List<XrayProfile>, timeoutMs: Long = PROBE_TIMEOUT_MS): Boolean {
        val byId = nodes.associateBy { it.id }
        return runProbeBatch(
            byId.keys.toList(), scope, results, timeoutMs,
            onChanged,
            { id ->
                val node = byId.getValue(id)
                var ms = measureOnce(node, priority = true)
                if (ms <= 0) ms = measureOnce(node, priority = true, fallback = true)
                // If the fragmentation attempt is skipped (null), the FAILED value from the
                // fallback attempt is returned.
                if (ms > 0) ms else tryFragment(node, priority = true) ?: ms
            },
            { id, ping -> if (id in inRound) roundFresh[id] = ping; onChanged() },
        )
    }

}

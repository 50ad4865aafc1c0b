package com.zenvifen.vpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Detects if Russian "whitelist" (restricted internet) is active.
 *
 * Strategy:
 *  1) Run raw reachability probes (HTTPS HEAD via java.net — the same TCP/TLS
 *     path real traffic takes, not ICMP ping).
 *  2) If any of the world-reachable baseline hosts answers → NORMAL.
 *  3) Otherwise, if any whitelisted host answers → RESTRICTED.
 *  4) If nothing answers → OFFLINE.
 *
 * Probes are bound to the underlying (non-VPN) network when known, started
 * concurrently, and retried before we conclude OFFLINE.
 */
object WhitelistDetector {

    private const val TAG = "WhitelistDetector"

    private const val PROBE_TIMEOUT_MS = 6000

    // High-availability hosts that should be reachable without a VPN. These are the
    // generic baseline for "is outbound HTTPS working at all?".
    private val openInternetHosts = listOf(
        "google.com",
        "github.com",
        "microsoft.com"
    )

    /**
     * Russian sites / services commonly allowed on restricted ("белый список")
     * networks.
     */
    private val whitelistedHosts = listOf(
        "yandex.ru",
        "max.ru",
        "ozon.ru",
        "gosuslugi.ru"
    )

    /**
     * Determine whitelist state.
     *
     * Rule of thumb:
     *   - Some baseline (world-reachable) host works → NORMAL
     *   - Baseline hosts fail, whitelisted works     → RESTRICTED
     *   - Both fail on every attempt                 → OFFLINE
     *   - No usable non-VPN network                  → OFFLINE
     */
    suspend fun detect(context: Context): WhitelistState = withContext(Dispatchers.IO) {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val underlying = cm?.let { underlyingNetwork(it) }

        // Only when a ConnectivityManager was obtained AND it had no usable
        // non-VPN network do we abort early as OFFLINE. If the manager is null,
        // fall through and probe without binding to a network.
        if (cm != null && underlying == null) {
            Log.i(TAG, "no usable non-VPN network -> OFFLINE")
            return@withContext WhitelistState.OFFLINE
        }

        // Worst case per attempt is about 12 s (6000 ms connect plus 6000 ms read), so roughly 24
        // s before OFFLINE.
        val attempts = 2

        repeat(attempts) { idx ->
            val state = probeOnce(underlying)
            when (state) {
                WhitelistState.OFFLINE -> Log.w(TAG, "attempt ${idx + 1}: no host answered")
                else -> return@withContext state
            }
        }
        // Reached only when both attempts returned OFFLINE.
        WhitelistState.OFFLINE
    }

    private suspend fun probeOnce(underlying: Network?): WhitelistState = coroutineScope {
        val baselineReachable = async { anyReachable(openInternetHosts, underlying) }
        val whitelistReachable = async { anyReachable(whitelistedHosts, underlying) }

        // Both batches are awaited even when the baseline answers, so NORMAL still costs the full
        // probe time.
        val open = baselineReachable.await()
        val whitelisted = whitelistReachable.await()

        // International/global works → no restriction.
        if (open) return@coroutineScope WhitelistState.NORMAL

        // Only whitelisted RU hosts answer → restricted network.
        if (whitelisted) return@coroutineScope WhitelistState.RESTRICTED

        WhitelistState.OFFLINE
    }

    /**
     * Try to resolve a Network that is not a VPN (e.g. our own tun interface)
     * and has internet capability, so probes do not go through our tunnel.
     * Returns null if none is found or the lookup fails.
     */
    private fun underlyingNetwork(cm: ConnectivityManager): Network? {
        try {
            // The active network may be tun (ourselves), so it is only used
            // if it is a non-VPN candidate.
            val active = cm.activeNetwork
            // The active network is accepted without checking validation; validation only ranks
            // the other candidates.
            if (active != null && isCandidate(cm, active)) return active

            val candidates = cm.allNetworks.filter { isCandidate(cm, it) }
            // Prefer networks that already have internet-validated capability.
            val validated = candidates.firstOrNull { isValidated(cm, it) }
            // With no candidate this returns null, which detect treats as OFFLINE.
            return validated ?: candidates.firstOrNull()
        } catch (e: Exception) {
            Log.w(TAG, "network lookup failed: ${e.message}")
            return null
        }
    }

    private fun isCandidate(cm: ConnectivityManager, n: Network): Boolean {
        // A network with no capabilities, for example one already gone, is never a candidate.
        val caps = cm.getNetworkCapabilities(n) ?: return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun isValidated(cm: ConnectivityManager, n: Network): Boolean {
        return cm.getNetworkCapabilities(n)?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED
        ) == true
    }

    private suspend fun anyReachable(hosts: List<String>, underlying: Network?): Boolean = coroutineScope {
        val tasks = hosts.map { host ->
            async(Dispatchers.IO) { probe(host, underlying) }
        }
        // awaitAll waits for every host, so one batch lasts as long as its slowest probe.
        tasks.awaitAll().any { it }
    }

    private fun probe(host: String, underlying: Network?): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://$host")
            conn = if (underlying != null) {
                // Open the connection on the underlying (non-VPN) network so
                // the probe does not go through our own tunnel.
                underlying.openConnection(url) as HttpURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            conn.requestMethod = "HEAD"
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            // A redirect such as a 301 is accepted as the answer itself, so each probe contacts
            // only its own host.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "Zenvifen/probe")
            conn.setRequestProperty("Connection", "close")
            val code = conn.responseCode
            // Any status counts, including 4xx and 5xx, because a response already proves DNS, TCP
            // and TLS to the host succeeded.
            code in 100..599
        } catch (e: Exception) {
            // DNS failure, TLS error or timeout all mean unreachable; probe never throws, so one
            // host cannot fail the whole batch.
            false
        } finally {
            // A failure while disconnecting must not replace the result already returned.
            try { conn?.disconnect() } catch (e: Exception) {}
        }
    }
}

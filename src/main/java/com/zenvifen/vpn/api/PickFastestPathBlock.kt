package com.zenvifen.vpn.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Throughput race: all candidates are probed at the same time.
 * The first one to answer wins; the rest are cancelled.
 */
suspend fun CoroutineScope.raceProbes(
    service: ApiService,
    probes: List<String>,
    winner: CompletableDeferred<String>,
): String? {
    // These run in the receiver scope, so nothing here waits for them to finish.
    val jobs = probes.map { url ->   // the jobs belong to the scope
        launch(Dispatchers.IO) {
            probeJob(service, url, winner)
        }
    }
    // null if no probe succeeds within the timeout
    val fastest = withTimeoutOrNull(4000L) { awaitWinner(winner) }
    // This runs after either a win or the timeout, so unfinished probes never keep running.
    jobs.forEach { it.cancel() }     // the losers no longer needed
    return fastest
}

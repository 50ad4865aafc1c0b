package com.zenvifen.vpn.api

import android.util.Log
import kotlinx.coroutines.CompletableDeferred

/** A probe for one contestant: on success its URL goes straight to the winner deferred. */
suspend fun probeJob(
    service: ApiService,
    url: String,
    winner: CompletableDeferred<String>,
) {
    val t0 = System.nanoTime()
    // Any exception from the probe counts as a failure.
    val ok = runCatching { service.probeSpeed(url) }.getOrDefault(false)
    // Example: 1_500_000_000 ns gives 1500 ms.
    val ms = (System.nanoTime() - t0) / 1_000_000
    if (ok) {
        Log.i("ApiService", "speed probe: $url — $ms ms / 262144 B")
        // complete does nothing once another probe has won, so only the first success counts.
        winner.complete(url)
    } else {
        Log.d("ApiService", "speed probe: $url — no answer ($ms ms)")
    }
}

/*
 * Runs one path of a raced GET and reports into state shared by every attempt in that race. A
 * success completes the shared deferred with the body and base URL. A non-throttle API error
 * completes it exceptionally and remembers the path. Throttles and other failures are recorded,
 * and the attempt that brings remaining to zero completes it with the combined failure.
 */
package com.zenvifen.vpn.api

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Request
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class RaceAttempt(
	private val baseUrl: String,
	private val keyedRequest: Request,
	private val service: ApiService,
	private val isDirect: Boolean,
	private val executor: suspend (client: okhttp3.OkHttpClient, request: Request) -> String,
	private val winner: CompletableDeferred<Pair<String, String>>,
	private val label: String,
	private val lastError: AtomicReference<Throwable?>,
	private val throttled: AtomicReference<ApiException?>,
	private val failures: MutableList<String>,
	private val remaining: AtomicInteger,
) {

	suspend fun run() {
		try {
			// The primary base URL is already baked into the keyed request
			val finalRequest = if (baseUrl == ApiService.BASE_URL) keyedRequest
			else service.rewriteBaseUrl(keyedRequest, baseUrl)
			// Direct paths use the direct client and relays the relay client.
			val client = if (isDirect) service.directClient else service.relayClient
			val body = executor(client, finalRequest)
			// Only the first completion counts; a slower success is dropped.
			winner.complete(body to baseUrl)
		} catch (ce: CancellationException) {
			throw ce
		} catch (e: ApiException) {
			handleApiError(e)
		} catch (e: Exception) {
			handleFailure(e)
		}
	}

	private fun handleFailure(e: Exception) {
		Log.w("ApiService", "$label failed: ${e.message}")
		lastError.set(e)
		failures.add("$label: ${e.message ?: e.javaClass.simpleName}")
		// Only the last open attempt reports all-failed, and that has no effect if winner has
		// already settled.
		if (remaining.decrementAndGet() == 0) {
			winner.completeExceptionally(RaceRequestHelpers.allFailed(throttled, service, failures, lastError))
		}
	}

	private fun handleApiError(e: ApiException) {
		if (e.isThrottled) {
			Log.w("ApiService", "$label error ${e.code}: ${e.message}")
			lastError.set(e)
			// Keeps whichever throttle asks for the longer wait.
			throttled.getAndUpdate { prev -> service.longer(prev, e) }
			failures.add("$label: HTTP ${e.code}")
			if (remaining.decrementAndGet() == 0) {
				winner.completeExceptionally(RaceRequestHelpers.allFailed(throttled, service, failures, lastError))
			}
		} else {
			// A non-throttle API error means the server was reached: report it and remember this path
			if (winner.completeExceptionally(e)) service.rememberWinner(baseUrl)
		}
	}
}

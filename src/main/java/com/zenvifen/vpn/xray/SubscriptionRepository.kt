package com.zenvifen.vpn.xray

import android.content.Context
import android.util.Log
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.ApiService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Re-fetches and parses the user's subscription into servers + in-place notices.
 *
 * The primary path is the backend endpoint ([ApiService.fetchSubscription]); if that fails and a
 * subscription URL is known we fall back to fetching the URL directly. The raw subscription is
 * cached on disk so the server list survives a cold start even if a refresh fails.
 */
class SubscriptionRepository(context: Context, private val api: ApiService) {

    private val cacheFile = File(context.applicationContext.filesDir, "subscription.json")

    /** Last successfully parsed subscription from disk, or empty. Never throws. */
    suspend fun cached(): ParsedSubscription = withContext(Dispatchers.IO) {
        runCatching {
            val raw = cacheFile.takeIf { it.exists() }?.readText() ?: return@runCatching ParsedSubscription(emptyList(), emptyList())
            // A blank file yields an empty result instead of being handed to the parser.
            if (raw.isBlank()) return@runCatching ParsedSubscription(emptyList(), emptyList())
            SubscriptionParser.parse(raw)
        }.getOrElse { ParsedSubscription(emptyList(), emptyList()) }
    }

    /**
     * Fetch fresh and parse. Throws on a hard failure (network/availability/auth) so the caller can
     * keep the cached list.
     */
    suspend fun refresh(): ParsedSubscription {
        val raw = fetch()
        val parsed = withContext(Dispatchers.Default) { SubscriptionParser.parse(raw) }
        // Only persist a non-empty result, so an all-empty parse (no profiles, no notices) doesn't
        // wipe the cache.
        if (parsed.profiles.isNotEmpty() || parsed.notices.isNotEmpty()) {
            // A failed write is ignored, and the parsed result is still returned.
            withContext(Dispatchers.IO) { runCatching { cacheFile.writeText(raw) } }
        }
        return parsed
    }

    private suspend fun fetch(): String {
        // On success the try returns out of fetch, so past this point every path holds the error
        // to rethrow later.
        val primaryError: Exception = try {
            return api.fetchSubscription()
        } catch (e: ApiException) {
            Log.w(TAG, "subscription via API: HTTP ${e.code} ${e.message}")
            // On 401 or 403 the error is rethrown right away, so the direct URL fallback is never
            // tried.
            if (e.code == 401 || e.code == 403) throw e
            // A 404 becomes NoSubscriptionException, and any other code keeps the ApiException.
            // Both still go on to the fallback below.
            if (e.code == 404) NoSubscriptionException() else e
        } catch (e: Exception) {
            Log.w(TAG, "subscription via API failed: ${e.message}")
            e
        }
        // Fall back to fetching the subscription URL directly.
        val url = api.subscriptionUrl ?: throw primaryError
        return try {
            api.fetchSubscriptionDirect(url)
        } catch (e2: Exception) {
            // The fallback's own error is dropped, so callers only ever see the primary-path
            // error.
            throw primaryError  // surface the original error
        }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) { runCatching { cacheFile.delete() } }
    }

    companion object {
        private const val TAG = "SubscriptionRepo"
    }
}

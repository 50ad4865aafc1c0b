/*
 * Downloads a support file by trying relay and direct base URLs in order until one succeeds, then
 * commits the result by renaming the temporary file. Each failed path adds a labelled line to
 * errors. Throttled and 5xx responses move on to the next path, any other HTTP error ends the
 * loop, and cancellation always propagates. Direct URLs use directFileClient and every other URL
 * uses relayFileClient.
 */
package com.zenvifen.vpn.api

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request

/**
 * Tries each path from [buildRelayOrder] in turn, streaming the body to a temp file (`<target>.part`)
 * that is renamed to [target] on success. A failed attempt deletes only its own `.part`.
 */
internal suspend fun ApiService.downloadSupportFileTo(target: File, request: Request) {
    val errors = mutableListOf<String>()
    // A throttled response does not stop the rotation, but the longest throttle seen is what gets
    // thrown once every path has failed.
    var throttle: ApiException? = null
    var lastError: Exception? = null // passed to allPathsFailed as the cause

    for (url in buildRelayOrder()) {
        val label = if (url in ApiService.DIRECT_URLS) "DIRECT($url)" else "RELAY($url)"
        val part = File(target.parentFile, "${target.name}.part")
        try {
            // One base URL keeps the request exactly as given, and every other path gets the
            // request rewritten onto its own base.
            val mirrorRequest = if (url == ApiService.BASE_URL) request else rewriteBaseUrl(request, url)
            downloadToFileOnce(if (url in ApiService.DIRECT_URLS) directFileClient else relayFileClient, mirrorRequest, part)
            // renameTo returns false instead of throwing, so turning that result into an
            // IOException lets the next path be tried.
            if (!part.renameTo(target)) throw IOException("rename failed")
            rememberWinner(url)
            return
        } catch (e: CancellationException) {
            part.delete()
            throw e
        } catch (e: ApiException) {
            part.delete()
            if (e.isThrottled || e.code in 500..599) {
                errors += "$label: HTTP ${e.code}"
                if (e.isThrottled) throttle = longer(throttle, e)
                lastError = e
                continue
            }
            // Any other HTTP error is final, but this path did answer, so it is still remembered.
            rememberWinner(url)
            throw e
        } catch (e: Exception) {
            lastError = e
            part.delete()
            errors += "$label: ${e.message ?: e::class.java.simpleName}"
        }
    }
    // If any path was throttled, that ApiException is thrown instead of the combined error list.
    throttle?.let { throw it }
    throw allPathsFailed(errors, lastError)
}

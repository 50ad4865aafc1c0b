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
import okhttp3.Request

/**
 * Tries each path from [buildRelayOrder] in turn, streaming the body to a temp file (`<target>.part`)
 * that is renamed to [target] on success. A failed attempt deletes only its own `.part`.
 */
internal suspend fun ApiService.downloadSupportFileTo(target: File, request: Request) {
    val part = File(target.parentFile, "${target.name}.part")
    tryPathsInOrder({ part.delete() }) { url, direct ->
        // One base URL keeps the request exactly as given, and every other path gets the
        // request rewritten onto its own base.
        val mirrorRequest = if (url == ApiService.BASE_URL) request else rewriteBaseUrl(request, url)
        downloadToFileOnce(if (direct) directFileClient else relayFileClient, mirrorRequest, part)
        // renameTo returns false instead of throwing, so turning that result into an
        // IOException lets the next path be tried.
        if (!part.renameTo(target)) throw IOException("rename failed")
    }
}

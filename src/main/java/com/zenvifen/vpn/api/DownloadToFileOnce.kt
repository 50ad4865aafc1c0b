/*
 * Performs one blocking download on the IO dispatcher and writes the response body to the part
 * file. It throws on an HTML page, a non-2xx status, a short body or a zero-byte result. The
 * completion hook on the coroutine's Job links cancellation to the blocking OkHttp call. That hook
 * is disposed in finally, so it cannot cancel a call after this attempt has ended.
 */
package com.zenvifen.vpn.api

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One attempt: OkHttp execute + streaming to [part]. The byte count is checked against Content-Length
 * and an empty file is rejected. The `Job.invokeOnCompletion → call.cancel` hook aborts a mid-body
 * read when the coroutine fails or is cancelled.
 */
internal suspend fun ApiService.downloadToFileOnce(client: OkHttpClient, request: Request, part: File) {
    withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        val handle = coroutineContext[Job]?.invokeOnCompletion { if (it != null) call.cancel() }
        try {
            call.execute().use { response ->
                // An HTML page is not a backend response: fail so another path can be tried.
                val ctype = response.header("Content-Type")
                // The type is checked before the status, so an HTML error page becomes an
                // IOException rather than an ApiException, and the relay loop treats it as an
                // ordinary path failure.
                if (ctype != null && ctype.contains("text/html", ignoreCase = true)) {
                    throw IOException("Non-backend HTML ${response.code} from ${request.url.host}")
                }
                if (!response.isSuccessful) {
                    throw ApiException(response.code, "HTTP ${response.code}", retryAfterSec(response))
                }
                val body = response.body ?: throw IOException("empty body")
                val contentLength = body.contentLength()
                var total = 0L
                FileOutputStream(part).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val r = input.read(buf)
                            if (r < 0) break
                            out.write(buf, 0, r)
                            total += r
                        }
                    }
                }
                // When contentLength is -1 (unknown), this check is skipped. For example,
                // receiving 900 of 1000 bytes throws here, and the caller then deletes the part
                // file.
                if (contentLength >= 0 && total != contentLength) {
                    throw IOException("truncated: $total of $contentLength")
                }
                if (total == 0L) throw IOException("empty file")
            }
        } finally {
            handle?.dispose()
        }
    }
}

/*
 * Adapts OkHttp's asynchronous callback to a suspended caller: a transport failure, a non-2xx
 * status, a short body or any streaming error resumes the continuation with an exception, and a
 * complete write resumes it with the destination file. Every resume is guarded by isActive, so a
 * continuation that was cancelled or already resumed is never resumed again. The cancellation
 * check and progress reporting both run inside the read loop, once per buffer.
 */
package com.zenvifen.vpn.api

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * One download attempt streaming the body straight to [destination].
 * [onProgress] is fired only on whole-percent changes; once [cont] is no longer active the call is
 * cancelled and streaming stops.
 */
class DownloadOnceCallback(
    private val cont: CancellableContinuation<File>,
    private val destination: File,
    private val onProgress: (Int) -> Unit,
) : Callback {

    /**
     * Called when no response was obtained at all; the IOException goes to the caller unchanged
     * unless it has stopped waiting.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            try {
                // This returns before the destination is opened, so no partial file exists that
                // would need deleting.
                if (!resp.isSuccessful) {
                    if (cont.isActive) cont.resumeWithException(ApiException(resp.code, "HTTP ${resp.code}"))
                    return
                }
                val body = resp.body ?: throw IOException("Empty response body")
                // contentLength() is -1 when the length is unknown; then no progress is reported
                // and the length check below is skipped.
                val totalBytes = body.contentLength()
                destination.parentFile?.mkdirs()
                var received = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    FileOutputStream(destination).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (!cont.isActive) {
                                // No longer awaited: cancel the call and stop without resuming.
                                runCatching { call.cancel() }
                                // This non-local return skips the truncation check and the resume,
                                // and the partly written destination is left on disk.
                                return
                            }
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            received += read
                            if (totalBytes > 0) {
                                // Multiplying before dividing keeps integer precision: 150000 of
                                // 1000000 bytes gives 15, whereas dividing first would give 0
                                // until the last byte.
                                val pct = ((received * 100) / totalBytes).toInt()
                                // Throttle: report only on whole-percent change, not per 64 KiB chunk.
                                if (pct != lastPercent) {
                                    lastPercent = pct
                                    onProgress(pct)
                                }
                            }
                        }
                        output.flush()
                    }
                }
                // A body shorter than its Content-Length leaves a short file with no exception —
                // fail instead of handing back a cut-off file.
                if (totalBytes > 0 && destination.length() != totalBytes) {
                    throw IOException("Truncated download: ${destination.length()} of $totalBytes bytes")
                }
                // This is reached only after both streams are closed, so the file is complete on
                // disk when the caller receives it.
                if (cont.isActive) cont.resume(destination)
            } catch (e: Exception) {
                // The empty-body, I/O and truncation failures all land here, and the destination
                // is removed so a failed attempt leaves no file behind.
                runCatching { destination.delete() }
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }
}

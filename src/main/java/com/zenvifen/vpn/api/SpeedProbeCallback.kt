package com.zenvifen.vpn.api

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/** OkHttp callback for speed-probing: a successful response with a non-empty body = success. */
class SpeedProbeCallback(private val cont: CancellableContinuation<Boolean>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resume(false)   // timeout/refused/cancelled = path is out
    }

    override fun onResponse(call: Call, response: Response) {
        val ok = try {
            // The body is read to the end, so an empty body fails even with a 2xx status.
            response.use { it.isSuccessful && (it.body?.bytes()?.isNotEmpty() == true) }
        } catch (e: Exception) {
            // A read error marks the path as out instead of escaping from the OkHttp callback.
            false
        }
        // If the race has already cancelled this probe, the continuation is not resumed.
        if (cont.isActive) cont.resume(ok)
    }
}

/*
 * Bridges an OkHttp async call to a suspended echo lookup that resumes with a checked IP or null.
 */
package com.zenvifen.vpn.api

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/** OkHttp callback for an echo candidate, resumed with the IP or null. */
class IpLookupCallback(
    private val cont: CancellableContinuation<String?>,
    private val service: ApiService,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resume(null)
    }

    override fun onResponse(call: Call, response: Response) {
        val ip = runCatching {
            // Trims whitespace, then surrounding quotes, leaving a bare address.
            response.use { it.body?.string()?.trim()?.trim('"') }
        }.getOrNull()
        // Null unless the status is successful and isValidIp accepts the text.
        if (cont.isActive) cont.resume(ip?.takeIf { response.isSuccessful && service.isValidIp(it) })
    }
}

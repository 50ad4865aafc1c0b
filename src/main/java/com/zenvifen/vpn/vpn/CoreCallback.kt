/*
 * Answers libv2ray core callbacks: startup and shutdown do nothing and return 0, and each status
 * message is only logged.
 */
package com.zenvifen.vpn.vpn

import android.util.Log
import libv2ray.CoreCallbackHandler

class CoreCallback : CoreCallbackHandler {
    override fun startup(): Long = 0L
    override fun shutdown(): Long = 0L
    override fun onEmitStatus(code: Long, message: String?): Long {
        Log.d("XrayVpnService", "core: $message")
        return 0L
    }
}

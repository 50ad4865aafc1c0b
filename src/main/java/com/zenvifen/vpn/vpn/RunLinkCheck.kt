package com.zenvifen.vpn.vpn

import android.os.SystemClock
import android.util.Log

import com.zenvifen.vpn.diagnostics.TunnelJournal
import com.zenvifen.vpn.xray.XrayCore

import kotlinx.coroutines.delay

import libv2ray.CoreController

// The link-check verdict flow for `XrayVpnService`.
//
// Ping the tunnel after each of the fixed pauses, passing the attempt number on to
// [XrayVpnService.measureHealth]. There are as many attempts as there are pauses or distinct
// link-check hosts, whichever is more; past the last pause, the last one is reused. Any single
// success ends the loop with OK. When every attempt fails, the failure is only counted while there
// is a usable network and no captive portal.
internal suspend fun XrayVpnService.runLinkCheck(generation: Int, core: CoreController) {
    // Counting distinct hosts means duplicates in the list never add attempts.
    val attempts = maxOf(XrayVpnService.LINK_CHECK_PAUSES_MS.size, XrayCore.linkCheckHosts.distinct().size)
    var okMs: Long? = null
    var attempt = 0
    while (attempt < attempts) {
        // Once the pauses run out, keep waiting the last one.
        delay(XrayVpnService.LINK_CHECK_PAUSES_MS[attempt.coerceAtMost(XrayVpnService.LINK_CHECK_PAUSES_MS.lastIndex)])
        // Stops without any verdict once a newer check starts or the core stops.
        if (generation != checkGeneration || !core.isRunning) return
        val ms = measureHealth(core, generation, attempt)
        if (ms != null) {
            // A newer check has started; this result is stale and must not be reported.
            if (generation != checkGeneration) return
            // Only a positive time counts as success. Null, zero or negative moves on to the next
            // attempt.
            if (ms > 0) { okMs = ms; break }
        }
        attempt++
    }
    when {
        okMs != null -> {
            Log.i("XrayVpnService", "Link check ok: $okMs ms")
            XrayVpnService._linkCheck.value = LinkCheck.OK
        }
        // A newer check owns the verdict, so nothing is logged or recorded here.
        generation != checkGeneration -> {}
        // Without a usable network the failure says nothing about the tunnel.
        currentNetwork == null || captivePortal -> {
            Log.w("XrayVpnService", "Link check failed without a usable network — not counted")
            XrayVpnService._linkCheck.value = LinkCheck.NONE
        }
        else -> {
            Log.w("XrayVpnService", "Link check failed")
            // elapsedRealtime is monotonic, so changes to the wall clock cannot shift this stamp.
            XrayVpnService.linkFailedAt = SystemClock.elapsedRealtime()
            TunnelJournal.record("link_failed", generation, currentProfile?.countryCode.orEmpty())
            XrayVpnService._linkCheck.value = LinkCheck.FAILED
        }
    }
}

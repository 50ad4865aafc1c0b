package com.zenvifen.vpn.ui

import android.content.Context
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.utils.WhitelistDetector
import com.zenvifen.vpn.utils.WhitelistState

private suspend fun HomeFragment.triggerWhitelistCheck(ctx: Context) {
    // A failed detection is treated as being offline
    val state = try {
        WhitelistDetector.detect(ctx.applicationContext)
    } catch (_: Exception) {
        WhitelistState.OFFLINE
    }
    // Telemetry receives the same state the UI shows, including OFFLINE from a failed detection.
    NetMonitor.report(state)
    renderWhitelistUi(state)
}

package com.zenvifen.vpn.ui

import android.content.Context
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.utils.WhitelistDetector
import com.zenvifen.vpn.utils.WhitelistState
import kotlinx.coroutines.CancellationException

internal suspend fun runWhitelistCheck(ctx: Context, fragment: HomeFragment) {
    // A failed detection is treated as being offline
    val state = try {
        WhitelistDetector.detect(ctx.applicationContext)
    } catch (e: CancellationException) {
        // A check cancelled by a forced recheck or a destroyed view reports nothing.
        throw e
    } catch (_: Exception) {
        WhitelistState.OFFLINE
    }
    // Telemetry receives the same state the UI shows, including OFFLINE from a failed detection.
    NetMonitor.report(state)
    fragment.renderWhitelistUi(state)
}

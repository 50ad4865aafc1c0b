package com.zenvifen.vpn.ui

import com.zenvifen.vpn.utils.WhitelistState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class WhitelistStateCollector(private val fragment: HomeFragment) : FlowCollector<WhitelistState?> {
    override suspend fun emit(value: WhitelistState?) {
        // Null emissions are dropped, so the last rendered whitelist UI stays.
        if (value != null) {
            // Leave the UI alone while a whitelist job is still running
            val job: Job? = fragment.whitelistJob
            // Updates arriving while the job is active are skipped, not queued for later.
            if (job == null || !job.isActive) {
                fragment.renderWhitelistUi(value)
            }
        }
    }
}

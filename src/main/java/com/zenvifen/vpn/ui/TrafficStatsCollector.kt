package com.zenvifen.vpn.ui

import com.zenvifen.vpn.databinding.FragmentHomeBinding
import com.zenvifen.vpn.utils.TrafficFormat
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.TrafficStats
import kotlinx.coroutines.flow.FlowCollector

internal class TrafficStatsCollector(private val fragment: HomeFragment) : FlowCollector<TrafficStats> {
    override suspend fun emit(value: TrafficStats) {
        // Without a context the whole emission is dropped, subtitle included.
        val context = fragment.context ?: return
        val stats = value
        val binding: FragmentHomeBinding? = fragment.binding
        val downloadText = binding?.downloadText
        if (downloadText != null) {
            downloadText.setText(TrafficFormat.bytes(context, stats.rxBytes))
        }
        // Binding is read again per view; if it is null, only that text is skipped.
        val binding1: FragmentHomeBinding? = fragment.binding
        val uploadText = binding1?.uploadText
        if (uploadText != null) {
            uploadText.setText(TrafficFormat.bytes(context, stats.txBytes))
        }
        // Subtitle refreshes per traffic update only in compact mode while connected.
        if (fragment.compact && fragment.vpnState is VpnState.Connected) {
            fragment.renderSubtitle()
        }
    }
}

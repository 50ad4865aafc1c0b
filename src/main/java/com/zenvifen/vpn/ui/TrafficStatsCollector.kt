/*
 * Writes the received and sent byte counts into the download and upload labels as formatted text.
 * In compact mode while connected, it also refreshes the subtitle.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.databinding.FragmentHomeBinding
import com.zenvifen.vpn.utils.TrafficFormat
import com.zenvifen.vpn.viewmodel.VpnState
import com.zenvifen.vpn.vpn.TrafficStats
import kotlinx.coroutines.flow.FlowCollector

internal class TrafficStatsCollector(private val fragment: HomeFragment) : FlowCollector<TrafficStats> {
    override suspend fun emit(value: TrafficStats) {
        // Without a context nothing can be formatted, so the whole update is skipped.
        val context = fragment.context ?: return
        val binding: FragmentHomeBinding? = fragment.binding
        val downloadText = binding?.downloadText
        if (downloadText != null) {
            downloadText.setText(TrafficFormat.bytes(context, value.rxBytes))
        }
        // The binding is read again for the upload label, and each label is skipped on its own
        // when the binding is null.
        val bindingAgain: FragmentHomeBinding? = fragment.binding
        val uploadText = bindingAgain?.uploadText
        if (uploadText != null) {
            uploadText.setText(TrafficFormat.bytes(context, value.txBytes))
        }
        // Outside compact mode, or in any other state, traffic ticks leave the subtitle unchanged.
        if (fragment.compact && fragment.vpnState is VpnState.Connected) {
            fragment.renderSubtitle()
        }
    }
}

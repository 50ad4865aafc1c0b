/*
 * Forwards every audio player state the flow emits straight to the support adapter, with no
 * filtering or deduplication.
 */
package com.zenvifen.vpn.ui

import com.zenvifen.vpn.utils.AudioPlayer
import kotlinx.coroutines.flow.FlowCollector

/** Состояние воспроизведения → адаптер. */
internal class AudioStateCollector(
    private val fragment: SupportFragment,
) : FlowCollector<AudioPlayer.State> {
    override suspend fun emit(value: AudioPlayer.State) {
        fragment.adapter.setAudioState(value)
    }
}

package com.zenvifen.vpn.ui

import com.zenvifen.vpn.utils.MediaStoreUtils

/** Тикер записи: таймер + опрос амплитуды каждые 100 мс. */
internal class RecordTicker(
    private val fragment: SupportFragment,
) : Runnable {
    override fun run() {
        val elapsed = System.currentTimeMillis() - fragment.recordStart
        fragment.binding?.recordingTimer?.text = MediaStoreUtils.formatDuration(elapsed.toInt())
        // Подаём амплитуду в «живой» столбчатый waveform.
        val amplitude = fragment.vm.recordAmplitude()
        fragment.binding?.recordWave?.push(amplitude)
        // Индикатор записи плавно масштабируется к 1 + amplitude*1.1.
        fragment.binding?.recordDot?.let { dot ->
            val target = 1f + amplitude * 1.1f
            val scale = dot.scaleX + (target - dot.scaleX) * 0.5f
            dot.scaleX = scale
            dot.scaleY = scale
        }
        fragment.recordHandler.postDelayed(this, 100)
    }
}

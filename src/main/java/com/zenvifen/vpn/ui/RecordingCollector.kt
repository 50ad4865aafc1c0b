/*
 * Keeps the recording bar in step with the recording flag: it shows or hides the bar, dims the
 * compose row, and starts or stops the ticker and dot pulse.
 */
package com.zenvifen.vpn.ui

import android.view.View
import com.zenvifen.vpn.databinding.FragmentSupportBinding
import kotlinx.coroutines.flow.FlowCollector

/** Панель записи голосового. */
internal class RecordingCollector(
    private val binding: FragmentSupportBinding,
    private val fragment: SupportFragment,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        binding.recordingBar.visibility = if (value) View.VISIBLE else View.GONE
        binding.composeRow.alpha = if (value) 0.35f else 1f
        // recordStart is set before the ticker is posted, so the ticker's first run counts elapsed
        // time from this emission.
        if (value) {
            fragment.recordStart = System.currentTimeMillis()
            fragment.recordHandler.post(fragment.recordTicker)
            fragment.startDotPulse(binding)
        } else {
            // Removing the ticker callbacks ends the loop in which the ticker reschedules itself.
            fragment.recordHandler.removeCallbacks(fragment.recordTicker)
            fragment.stopDotPulse(binding)
            // Сразу вернуть все подписи состояния в исходное
            fragment.resetRecordUi(binding)
        }
    }
}

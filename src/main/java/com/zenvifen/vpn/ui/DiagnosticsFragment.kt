package com.zenvifen.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.zenvifen.vpn.BuildConfig
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.FragmentDiagnosticsBinding
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.ui.sheets.addDetailRow
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.WhitelistState
import com.zenvifen.vpn.utils.labelRes
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.viewmodel.VpnState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Report a problem": shows the app's state, takes an optional note and sends the diagnostics
 * report ([Diagnostics.build]). The backend answers with a code the user can copy or pass to
 * support.
 */
class DiagnosticsFragment : Fragment(R.layout.fragment_diagnostics) {

    private val viewModel: MainViewModel by activityViewModels()
    private var binding: FragmentDiagnosticsBinding? = null
    private var sending = false
    /** The code of the last sent report; null until one was sent. */
    private var code: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentDiagnosticsBinding.bind(view).also { binding = it }
        b.diagRoot.applySystemBarInsets(top = true, bottom = true, horizontal = true, ime = true)

        b.backButton.applyPressScale()
        b.backButton.setOnClickListener {
            it.performLightClick()
            findNavController().navigateUp()
        }
        b.sendButton.applyPressScale()
        b.sendButton.setOnClickListener { it.performLightClick(); send() }
        b.codeBox.setOnClickListener { it.performLightClick(); copy(code ?: return@setOnClickListener) }
        b.copyButton.setOnClickListener {
            it.performLightClick()
            copy(getString(R.string.diag_support_message, code ?: return@setOnClickListener))
        }
        b.toSupportButton.applyPressScale()
        b.toSupportButton.setOnClickListener {
            it.performLightClick()
            val c = code ?: return@setOnClickListener
            (activity as? MainActivity)?.openSupport(getString(R.string.diag_support_message, c))
        }
        b.againButton.setOnClickListener {
            it.performLightClick()
            code = null
            b.noteInput.text?.clear()
            render()
        }
        b.techHeader.setOnClickListener {
            it.performLightClick()
            val open = !b.logText.isVisible
            b.logText.isVisible = open
            b.shareLog.isVisible = open
            b.techChevron.animate().rotation(if (open) 180f else 0f).setDuration(160).start()
            if (open) loadLog()
        }
        b.shareLog.setOnClickListener {
            it.performLightClick()
            val text = b.logText.text?.toString().orEmpty()
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            runCatching { startActivity(Intent.createChooser(share, getString(R.string.diag_share_log))) }
        }
        b.logText.isVisible = false
        b.shareLog.isVisible = false

        renderState()
        render()
    }

    /** The state rows: version, tunnel, API path, locations, network, battery and API failures. */
    private fun renderState() {
        val b = binding ?: return
        val ctx = requireContext()
        val api = viewModel.apiService
        b.stateRows.removeAllViews()
        b.stateRows.addDetailRow(getString(R.string.diag_row_version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        b.stateRows.addDetailRow(getString(R.string.diag_row_vpn), getString(when (viewModel.vpnState.value) {
            is VpnState.Connected -> R.string.diag_state_connected
            VpnState.Preparing, VpnState.Connecting -> R.string.diag_state_connecting
            VpnState.Error -> R.string.diag_state_error
            VpnState.Disconnected -> R.string.diag_state_off
        }))
        // "Direct" when the API is reached without a relay; otherwise the relay in use.
        val info = runCatching { api.diagnosticsInfo() }.getOrNull()
        val path = if (info?.get("path")?.asString == "direct") getString(R.string.diag_direct) else info?.get("base")?.asString
        b.stateRows.addDetailRow(getString(R.string.diag_row_path), path)
        // Auto (id -1) is not a location.
        b.stateRows.addDetailRow(getString(R.string.diag_row_servers), viewModel.servers.value.count { it.id != -1 }.toString())
        b.stateRows.addDetailRow(getString(R.string.diag_row_whitelist), getString((NetMonitor.state.value ?: WhitelistState.CHECKING).labelRes))
        val unrestricted = runCatching {
            ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        }.getOrDefault(false)
        b.stateRows.addDetailRow(getString(R.string.diag_row_battery),
            getString(if (unrestricted) R.string.diag_battery_ok else R.string.diag_battery_limited))
        b.stateRows.addDetailRow(getString(R.string.diag_row_failures), api.recentFailures.size.toString())
    }

    /** Send card while no report is sent (with the error of a failed try), the code card after. */
    private fun render(error: Boolean = false) {
        val b = binding ?: return
        val sent = code
        b.sendCard.isVisible = sent == null
        b.sentCard.isVisible = sent != null
        b.codeText.text = sent.orEmpty()
        b.sendButton.isEnabled = !sending
        b.noteInput.isEnabled = !sending
        b.sendProgress.isVisible = sending
        b.sendLabel.setText(when {
            sending -> R.string.diag_sending
            error -> R.string.diag_retry
            else -> R.string.diag_send
        })
        b.errorText.isVisible = error && !sending
        if (error) b.errorText.setText(R.string.diag_failed)
    }

    private fun send() {
        val b = binding ?: return
        if (sending) return
        sending = true
        val note = b.noteInput.text?.toString().orEmpty()
        requireContext().getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(b.noteInput.windowToken, 0)
        render()
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val result = try {
                val report = Diagnostics.build(ctx, viewModel, viewModel.apiService, note)
                viewModel.apiService.sendDiagnostics(report)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            sending = false
            code = result
            render(error = result == null)
        }
    }

    private fun loadLog() {
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val log = withContext(Dispatchers.IO) {
                Diagnostics.scrub(Diagnostics.readTail(Diagnostics.xrayLog(ctx), LOG_PREVIEW_BYTES)).trim()
            }
            binding?.logText?.text = log.ifEmpty { getString(R.string.diag_log_empty) }
        }
    }

    private fun copy(text: String) {
        val ctx = requireContext()
        ctx.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.diag_title), text))
        FoxToast.show(ctx, R.string.diag_copied)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A send still running is cancelled with the view; the next view starts from the form.
        sending = false
        binding = null
    }

    private companion object {
        const val LOG_PREVIEW_BYTES = 16_000
    }
}

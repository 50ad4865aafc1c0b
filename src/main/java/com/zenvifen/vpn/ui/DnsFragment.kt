/*
 * Shows a fixed list of DNS provider choices as inflated rows inside a card, marks the one stored
 * in the activity-scoped view model's apiService, and writes the user's choice back there. A tap
 * on a row goes through select, which saves any pending custom text, stores the new provider id
 * and calls render to restyle the rows and show or hide the custom input block. Custom server text
 * is saved on the keyboard's Done action, when switching away from CUSTOM, and when the view is
 * destroyed. render relies on rows holding one binding per option in options order.
 */
package com.zenvifen.vpn.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.FragmentDnsBinding
import com.zenvifen.vpn.databinding.ItemDnsRowBinding
import com.zenvifen.vpn.ui.help.HelpContents
import com.zenvifen.vpn.ui.help.HelpSheet
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel

class DnsFragment : Fragment(R.layout.fragment_dns) {

    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Set in onViewCreated and nulled in onDestroyView; every helper returns early while it is
     * null.
     */
    private var binding: FragmentDnsBinding? = null
    /**
     * Indexed in step with options, so rows[i] is the row for options[i].
     */
    private val rows = mutableListOf<ItemDnsRowBinding>()

    /**
     * Lazy because requireContext only works once the fragment is attached; it is first read by
     * the initial render.
     */
    private val selectedBg: Int by lazy {
        ContextCompat.getColor(requireContext(), R.color.color_dns_selected)
    }

    /**
     * A label comes from nameRes when present, otherwise from name; an empty servers string hides
     * the row's subtitle.
     */
    private class Option(val id: String, val nameRes: Int?, val name: String?, val servers: String)

    private val options = listOf(
        Option("DEFAULT", R.string.dns_default, null, ""),
        Option("CLOUDFLARE", null, "Cloudflare", "1.1.1.1, 1.0.0.1"),
        Option("GOOGLE", null, "Google", "8.8.8.8, 8.8.4.4"),
        Option("YANDEX", null, "Yandex", "77.88.8.8, 77.88.8.1"),
        Option("QUAD9", null, "Quad9", "9.9.9.9, 149.112.112.112"),
        Option("CUSTOM", R.string.dns_custom, null, ""),
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentDnsBinding.bind(view)
        binding = b
        b.dnsRoot.applySystemBarInsets(top = true, bottom = true, horizontal = true)

        b.helpButton.applyPressScale(0.92f)
        b.helpButton.setOnClickListener {
            it.performLightClick()
            HelpSheet.show(childFragmentManager, HelpContents.DNS)
        }
        b.backButton.applyPressScale()
        b.backButton.setOnClickListener {
            it.performLightClick()
            findNavController().navigateUp()
        }

        b.dnsCard.clipToOutline = true

        val inflater = LayoutInflater.from(requireContext())
        options.forEachIndexed { i, opt ->
            val row = ItemDnsRowBinding.inflate(inflater, b.dnsRows, false)
            row.dnsName.text = opt.nameRes?.let { getString(it) } ?: opt.name
            row.dnsSub.text = opt.servers
            row.dnsSub.isVisible = opt.servers.isNotEmpty()
            // Hidden on the first row, so dividers appear only between rows.
            row.dnsDivider.isVisible = i > 0
            row.dnsRow.setOnClickListener {
                it.performLightClick()
                select(opt.id)
            }
            b.dnsRows.addView(row.root)
            rows.add(row)
        }

        b.customDnsInput.setText(viewModel.apiService.customDns)
        b.customDnsInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { saveCustomDns(); hideKeyboard(); true } else false
        }

        /**
         * With animate false, a stored CUSTOM choice shows its input block at once, without the
         * fade.
         */
        render(viewModel.apiService.dnsProvider, animate = false)
    }

    private fun select(id: String) {
        // This must run before dnsProvider changes, because saveCustomDns only saves while the
        // provider is still CUSTOM. For example, going from CUSTOM to GOOGLE stores the typed text
        // first.
        if (id != "CUSTOM") saveCustomDns()
        viewModel.apiService.dnsProvider = id
        render(id, animate = true)
        if (id == "CUSTOM") {
            binding?.customDnsInput?.apply {
                requestFocus()
                // Puts the cursor after any existing text.
                setSelection(text?.length ?: 0)
                requireContext().getSystemService(InputMethodManager::class.java)
                    ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            hideKeyboard()
        }
    }

    private fun render(selected: String, animate: Boolean) {
        val b = binding ?: return
        options.forEachIndexed { i, opt ->
            val on = opt.id == selected
            rows[i].root.setBackgroundColor(if (on) selectedBg else Color.TRANSPARENT)
            rows[i].dnsCheck.visibility = if (on) View.VISIBLE else View.INVISIBLE
            rows[i].dnsRow.isSelected = on
        }
        val isCustom = selected == "CUSTOM"
        // Checking the old visibility means the fade runs only when the block goes from hidden to
        // shown, not when CUSTOM is tapped again.
        val wasVisible = b.customBlock.isVisible
        b.customBlock.isVisible = isCustom
        if (isCustom && !wasVisible && animate) {
            b.customBlock.alpha = 0f
            // Converts 8dp to pixels. At density 3 the block starts 24px lower and slides up to 0
            // over 250ms.
            b.customBlock.translationY = 8 * resources.displayMetrics.density
            b.customBlock.animate().alpha(1f).translationY(0f).setDuration(250).start()
        }
    }

    private fun saveCustomDns() {
        val b = binding ?: return
        if (viewModel.apiService.dnsProvider == "CUSTOM") {
            // Stored trimmed; null text is stored as an empty string.
            viewModel.apiService.customDns = b.customDnsInput.text?.toString()?.trim() ?: ""
        }
    }

    private fun hideKeyboard() {
        val b = binding ?: return
        requireContext().getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(b.root.windowToken, 0)
        b.customDnsInput.clearFocus()
    }

    override fun onDestroyView() {
        // Runs before binding is cleared, since saveCustomDns needs the input view.
        saveCustomDns()
        // Cleared so a recreated view starts with empty rows instead of adding to stale bindings,
        // which would break the index match with options.
        rows.clear()
        binding = null
        super.onDestroyView()
    }
}

/*
 * Shows a sheet with a buy action and a later action. Buy is visible only when Store allows
 * payments. Buy closes this sheet and opens the payment sheet in AUTO mode on the same fragment
 * manager. Later simply closes.
 */
package com.zenvifen.vpn.ui.sheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.databinding.SheetEndedBinding
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick

class EndedSheet : FoxBottomSheet() {

    private var b: SheetEndedBinding? = null

    override fun onCreateSheetContent(
        inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?,
    ) { b = SheetEndedBinding.inflate(inflater, body, true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = b ?: return
        binding.sheetContent.applySystemBarInsets(bottom = true)
        binding.endedBuy.applyPressScale()
        binding.endedLater.applyPressScale()
        binding.endedBuy.visibility =
            if (Store.paymentsAllowed(requireContext())) View.VISIBLE else View.GONE
        binding.endedBuy.setOnClickListener {
            it.performLightClick()
            // The manager is taken before dismiss() so the payment sheet can still be shown on it
            // afterward.
            val fm = parentFragmentManager
            dismiss()
            // The tag check keeps repeated taps from stacking a second payment sheet.
            if (fm.findFragmentByTag("payment_sheet") == null) {
                PaymentSheet.newInstance(PaymentSheet.Mode.AUTO).show(fm, "payment_sheet")
            }
        }
        binding.endedLater.setOnClickListener {
            it.performLightClick()
            dismiss()
        }
    }

    override fun onDestroyView() { b = null; super.onDestroyView() }

    companion object { const val TAG = "ended_sheet" }
}

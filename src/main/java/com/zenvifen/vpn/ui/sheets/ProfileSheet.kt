/*
 * Shows the current account as a bottom sheet, with its name, avatar letter or image, ID and
 * detail rows, plus payment actions that depend on billing data fetched from the API.
 * onViewCreated wires the clicks, starts a billing load, and collects the activity-scoped account
 * and avatar flows while the view is STARTED. Each account emission calls render, which rebuilds
 * the detail rows. The fetched billing is kept in a field so that render can add a balance row and
 * the primary button can choose its mode. The binding exists only between onCreateSheetContent and
 * onDestroyView, so every UI method returns early when it is null.
 */
package com.zenvifen.vpn.ui.sheets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.BillingInfo
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.databinding.SheetProfileBinding
import com.zenvifen.vpn.ui.payment.BillingFormat
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Профиль в виде шторки. Показывает текущего пользователя — имя, аватар, ID.
 * Данные уже лежат в [com.zenvifen.vpn.viewmodel.MainViewModel.account].
 */
class ProfileSheet : FoxBottomSheet() {

    // Тариф/баланс из биллинга (null, пока не загрузили).
    private var billing: BillingInfo? = null
    private var binding: SheetProfileBinding? = null
    /**
     * Scoped to the host activity, so the account, avatar and apiService are the same instances
     * the rest of the activity uses.
     */
    private val viewModel: MainViewModel by activityViewModels()

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        binding = SheetProfileBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the content was never inflated, no listeners or collectors are set up.
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(top = true)

        b.profileIdRow.setOnClickListener { it.performLightClick(); copyId() }
        b.profilePrimary.applyPressScale()
        b.profilePrimary.setOnClickListener {
            it.performLightClick()
            // Если платная подписка активна или тариф уже был — это «продлить», иначе «купить».
            openPayment(
                if (billing?.subscription?.hasActivePaid == true || (billing?.subscription?.planMonths ?: 0) > 0) PaymentSheet.Mode.RENEW
                else PaymentSheet.Mode.BUY,
            )
        }
        // Reachable only while the button is visible, which renderBilling allows only for an
        // active paid subscription.
        b.profileSecondary.setOnClickListener { it.performLightClick(); openPayment(PaymentSheet.Mode.CHANGE) }
        b.autoRenewRow.setOnClickListener { b.autoRenewSwitch.toggle() }
        b.autoRenewSwitch.onCheckedChange = { enabled ->
            viewLifecycleOwner.lifecycleScope.launch {
                // The switch has already changed by the time this runs, so enabled is the value
                // the user asked for.
                val ok = viewModel.apiService.setAutoRenew(enabled)
                if (!ok) {
                    // On failure the switch goes back to the opposite of the requested value. The
                    // binding field is read again instead of capturing b, so nothing is touched
                    // once the view is gone.
                    this@ProfileSheet.binding?.autoRenewSwitch?.setChecked(!enabled, true)
                } else {
                    // On success billing is reloaded so the switch and caption follow what the
                    // server now reports.
                    loadBilling()
                }
            }
        }
        loadBilling()

        // Пока вьюха в STARTED, следим за аккаунтом и аватаром.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null account makes render dismiss the sheet.
                launch { viewModel.account.collect { render(it) } }
                launch {
                    viewModel.avatar.collect { bmp ->
                        b.avatarImage.visibility = if (bmp != null) View.VISIBLE else View.GONE
                        if (bmp != null) b.avatarImage.setImageBitmap(bmp)
                    }
                }
            }
        }
    }

    private fun render(user: UserDto?) {
        val b = binding ?: return
        // With no account there is nothing to show, so the sheet closes.
        if (user == null) { dismiss(); return }

        // Blank names fall back to the app name. For example, "  anna " becomes "anna" and the
        // avatar letter becomes "A".
        val name = user.fullName.trim().ifEmpty { getString(R.string.app_name) }
        b.profileName.text = name
        b.avatarLetter.text = name.take(1).uppercase()

        // A chatId of zero or less hides the ID row, though its text is still filled in.
        b.profileIdRow.visibility = if (user.chatId > 0) View.VISIBLE else View.GONE
        b.profileId.text = getString(R.string.st_profile_id, user.chatId.toString())

        // render runs on every account emission and after each billing load. Without this clear,
        // the rows would pile up.
        b.profileRows.removeAllViews()
        b.profileRows.addDetailRow(
            getString(R.string.st_profile_plan),
            BillingFormat.planName(requireContext(), user.isPremium),
        )

        // Дата окончания показывается всегда, когда бэкенд её прислал — даже
        // если срок уже истёк.
        val subEndFormatted = AccountFormat.expiryDate(user.expiryDate)
        if (subEndFormatted != null) {
            // "Expired" is shown only when day information exists and the subscription is
            // inactive. Otherwise the "until" wording is used.
            val expired = AccountFormat.hasDaysInfo(user) && !user.isSubscriptionActive
            b.profileRows.addDetailRow(
                getString(R.string.st_profile_subscription),
                getString(
                    if (expired) R.string.st_profile_sub_expired else R.string.st_profile_sub_until,
                    subEndFormatted,
                ),
            )
        }

        b.profileRows.addDetailRow(
            getString(R.string.st_profile_devices),
            getString(R.string.st_device_slots_value, user.deviceCount, user.deviceLimit),
        )
        // Appears only after billing has loaded and only for a positive balance. Whole amounts
        // print without decimals: 150.0 becomes "150", while 150.5 becomes "150.50".
        billing?.balance?.takeIf { it > 0 }?.let { balance ->
            b.profileRows.addDetailRow(
                getString(R.string.st_profile_balance),
                getString(R.string.pay_price, if (balance % 1.0 == 0.0) balance.toLong().toString() else "%.2f".format(balance)),
            )
        }
    }

    /**
     * Загружает текущий снимок [BillingInfo] через `apiService.getBilling()`
     * и перерисовывает профиль и секцию платежей.
     */
    private fun loadBilling() {
        // Styles the spinner before the request starts.
        binding?.profileBillingSpinner?.color = ContextCompat.getColor(requireContext(), R.color.color_muted_label)
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception becomes null. The loading indicator is hidden either way, but on
            // failure the previous billing and UI stay as they were.
            val info = try {
                viewModel.apiService.getBilling()
            } catch (e: Exception) {
                null
            }
            binding?.profileBillingLoading?.visibility = View.GONE
            if (info != null) {
                billing = info
                // Re-renders the account so the balance row reflects the new billing.
                render(viewModel.account.value)
                renderBilling(info)
            }
        }
    }

    private fun renderBilling(info: BillingInfo) {
        val b = binding ?: return
        val sub = info.subscription
        val hasPaid = sub?.hasActivePaid == true
        // Кнопка — одна на две разные задачи: «продлить», если платная
        // подписка активна или тариф уже был, «купить» — если нет.
        val primary = hasPaid || (sub?.planMonths ?: 0) > 0
        // Секция платежей видна, только если бэкенд их включил и они разрешены в Store.
        val allowed = Store.paymentsAllowed(requireContext())
        // Both the server flag and the Store check must pass for the actions to appear.
        b.profileActions.visibility = if (info.paymentsEnabled && allowed) View.VISIBLE else View.GONE
        b.profilePrimary.setText(if (primary) R.string.pay_renew_button else R.string.pay_buy_button)
        b.profileSecondary.visibility = if (hasPaid) View.VISIBLE else View.GONE
        // Also needs a saved card and the server's recurring flag.
        b.autoRenewRow.visibility =
            if (allowed && sub?.hasSavedCard == true && info.recurringEnabled) View.VISIBLE else View.GONE
        // Reflects the server state; setChecked never notifies, so it doesn't count as a user toggle.
        b.autoRenewSwitch.setChecked(sub?.autoRenewal == true)
        b.autoRenewCaption.text = if (sub?.autoRenewal == true) {
            // Falls back to the hidden-card text when the payment method text is null or blank.
            getString(R.string.st_profile_autorenew_on, sub.paymentMethodText?.takeIf { it.isNotBlank() } ?: getString(R.string.st_profile_card_hidden))
        } else {
            getString(R.string.st_profile_autorenew_off)
        }
    }

    private fun openPayment(mode: PaymentSheet.Mode) {
        // Captured before dismiss so the payment sheet is shown through the same manager this
        // sheet used.
        val fm = parentFragmentManager
        dismiss()
        PaymentSheet.newInstance(mode).show(fm, "payment_sheet")
    }

    private fun copyId() {
        // Without an account nothing is copied and no toast appears.
        val user = viewModel.account.value ?: return
        val id = user.chatId
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("id", id.toString()))
        // На 13+ система сама показывает подтверждение.
        if (Build.VERSION.SDK_INT < 33) {
            FoxToast.show(requireContext(), R.string.profile_id_copied)
        }
    }

    override fun onDestroyView() {
        // Cleared before super so callbacks that arrive later see null and return early.
        binding = null
        super.onDestroyView()
    }
}

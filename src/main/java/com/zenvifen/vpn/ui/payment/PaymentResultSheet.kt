/*
 * Shows the outcome of a payment in a bottom sheet and redraws it from PaymentFlow.state: a
 * spinner while waiting, then a success or error icon with matching buttons. The sheet collects
 * the state only while its view is started, and render switches the layout for each state. After a
 * success, loadSummary fetches billing data to refine the subtitle and may reveal an auto-renew
 * row, which toggleAutoRenew flips optimistically. The binding is cleared in onDestroyView, so
 * every coroutine checks it again before touching views. onDismiss resets finished states unless
 * the activity is only being recreated.
 */
package com.zenvifen.vpn.ui.payment

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zenvifen.vpn.R
import com.zenvifen.vpn.databinding.SheetPaymentResultBinding
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Нижняя шторка с итогом платежа: крутилка ожидания → галочка/ошибка.
 * Источник истины — [PaymentFlow.state].
 */
class PaymentResultSheet : FoxBottomSheet() {

    /**
     * Non-null only between inflation and onDestroyView; every method and coroutine reads it again
     * and stops when it is null.
     */
    private var binding: SheetPaymentResultBinding? = null
    // Общий MainViewModel активити — источник apiService.
    private val viewModel: MainViewModel by activityViewModels()

    // Текущее состояние автопродления; null до ответа billing (тумблер скрыт).
    private var autoRenew: Boolean? = null

    /**
     * Attaches the inflated layout directly to the body supplied by the base sheet.
     */
    override fun onCreateSheetContent(
        inflater: LayoutInflater,
        body: LinearLayout,
        savedInstanceState: Bundle?,
    ) {
        binding = SheetPaymentResultBinding.inflate(inflater, body, true)
    }

    override val showHandle: Boolean = false

    // Последнее отрисованное состояние: repeatOnLifecycle заново собирает flow при
    // каждом переходе в STARTED — без этой отметки тот же стейт отрисовывался бы
    // повторно (и снова звал checkNow / loadSummary).
    private var shownState: PaymentFlow.State? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.sheetContent.applySystemBarInsets(bottom = true)

        b.resultPrimary.applyPressScale()
        b.resultSecondary.applyPressScale()
        // A 90° arc that turns once per second over a light track, used as the waiting indicator.
        b.resultSpinner.apply {
            strokeWidthDp = 3f
            trackColor = ContextCompat.getColor(requireContext(), R.color.color_surface_light)
            color = ContextCompat.getColor(requireContext(), R.color.color_muted_strong)
            sweepAngle = 90f
            periodMs = 1000L
        }

        // Тумблер авто-списания: вся строка — одна зона нажатия.
        b.resultAutoRow.setOnClickListener { toggleAutoRenew() }

        // Collection stops when the view drops below STARTED and restarts from the current value
        // on return, which is why render needs shownState.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PaymentFlow.state.collect { render(it) }
            }
        }
    }

    /**
     * A state equal to the last one drawn is skipped, so restarting collection neither rebinds
     * listeners nor fires a second checkNow. Idle closes the sheet.
     */
    private fun render(state: PaymentFlow.State) {
        val b = binding ?: return
        val ctx = requireContext()
        if (state == shownState) return
        shownState = state
        when (state) {
            is PaymentFlow.State.Idle -> dismiss()

            is PaymentFlow.State.Waiting -> {
                b.resultSpinner.visibility = View.VISIBLE
                b.resultIcon.visibility = View.GONE
                b.resultTitle.setText(R.string.pay_res_wait)
                b.resultSub.setText(R.string.pay_res_wait_sub)
                b.resultPrimary.setText(R.string.pay_res_check)
                b.resultPrimary.setOnClickListener {
                    performLightClick(it)
                    PaymentFlow.checkNow()
                }
                b.resultSecondary.visibility = View.VISIBLE
                b.resultSecondary.setText(R.string.pay_close)
                b.resultSecondary.setOnClickListener { dismiss() }
                // Entering Waiting fires one check straight away; the primary button repeats it on
                // demand.
                PaymentFlow.checkNow()
            }

            is PaymentFlow.State.Succeeded -> {
                // showIcon also hides the spinner left over from Waiting.
                showIcon(R.drawable.bg_result_ok, R.drawable.ic_sym_check, R.color.color_success)
                b.resultTitle.setText(
                    when (state.kind) {
                        "extend" -> R.string.pay_res_success_renew
                        "change" -> R.string.pay_res_success_change
                        else -> R.string.pay_res_success_buy
                    }
                )
                // An unparseable or missing date hides the subtitle entirely, so an empty line is
                // never shown.
                val date = AccountFormat.expiryDate(state.expiryDate)
                b.resultSub.text = if (date == null) "" else getString(R.string.pay_res_until, date)
                b.resultSub.visibility = if (date == null) View.GONE else View.VISIBLE
                // Строку авто-списания покажет loadSummary, если она применима.
                b.resultAutoRow.visibility = View.GONE
                loadSummary(state)
                b.resultPrimary.setText(R.string.pay_res_done)
                b.resultPrimary.setOnClickListener {
                    performLightClick(it)
                    // Finishing goes through PaymentFlow.reset, not dismiss.
                    PaymentFlow.reset(ctx)
                }
                b.resultSecondary.visibility = View.GONE
            }

            is PaymentFlow.State.Failed -> {
                showIcon(R.drawable.bg_result_error, R.drawable.ic_sym_close, R.color.color_danger)
                b.resultTitle.setText(R.string.pay_res_failed)
                b.resultSub.setText(R.string.pay_res_failed_sub)
                b.resultSub.visibility = View.VISIBLE
                b.resultPrimary.setText(R.string.pay_res_retry)
                b.resultPrimary.setOnClickListener {
                    performLightClick(it)
                    // Same mapping as the success titles: "extend" gives RENEW, "change" gives
                    // CHANGE, and any other kind, unknown ones included, falls back to BUY.
                    val next = when (state.kind) {
                        "extend" -> PaymentSheet.Mode.RENEW
                        "change" -> PaymentSheet.Mode.CHANGE
                        else -> PaymentSheet.Mode.BUY
                    }
                    // The manager is read before the reset, while this sheet is still attached,
                    // and the retry sheet is shown through it.
                    val fm = parentFragmentManager
                    PaymentFlow.reset(ctx)
                    PaymentSheet.newInstance(next).show(fm, "payment_sheet")
                }
                b.resultSecondary.visibility = View.VISIBLE
                b.resultSecondary.setText(R.string.pay_res_support)
                b.resultSecondary.setOnClickListener {
                    // The flow is reset before support opens, so the finished state does not
                    // remain.
                    PaymentFlow.reset(ctx)
                    (activity as? MainActivity)?.openSupport()
                }
            }
        }
    }

    /*
     * Лёгкий best-effort подтяг сводки после успешной оплаты: нет ответа/записи —
     * строки просто не будет, экран уже показал главное.
     */
    private fun loadSummary(state: PaymentFlow.State.Succeeded) {
        // Runs in the view's scope, so it is cancelled if the view is destroyed; views are touched
        // only after checking binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed request or a null response quietly ends the refinement; the success screen
            // stays as render drew it.
            val info = try {
                viewModel.apiService.getBilling()
            } catch (_: Exception) {
                null
            } ?: return@launch
            // View могла быть уничтожена, пока летел запрос.
            val b = binding ?: return@launch
            val sub = info.subscription ?: return@launch
            // Takes the first plan whose premium flag matches the subscription; when none matches,
            // the config line and the auto-renew row both stay hidden.
            val plan = info.plans.firstOrNull { it.isPremium == sub.isPremium }

            // Конфигурация: тариф · число устройств · дата окончания. Дату берём
            // из подписки, а при её отсутствии — из состояния платежа.
            val date = AccountFormat.expiryDate(sub.expiryDate ?: state.expiryDate)
            // For example, devices = 0 or an unparseable date keeps the subtitle render already
            // set.
            if (plan != null && date != null && sub.devices > 0) {
                b.resultSub.text = getString(
                    R.string.pay_res_config,
                    BillingFormat.planName(requireContext(), sub.isPremium),
                    resources.getQuantityString(R.plurals.pay_devices_count, sub.devices, sub.devices),
                    date
                )
                b.resultSub.visibility = View.VISIBLE
            }

            // Блок авто-списания — только при оплате картой, включённых
            // автоплатежах, сохранённой карте и известной цене периода.
            val months = sub.planMonths.takeIf { it > 0 } ?: 1
            val price = plan?.let { BillingFormat.periodPrice(it, sub.devices, months) }
            // Auto-renew state is stored only here, so until this branch runs toggleAutoRenew does
            // nothing.
            if (state.byCard && info.recurringEnabled && sub.hasSavedCard && price != null) {
                // Falls back to the default locale when the resource configuration has no locale.
                val locale = resources.configuration.locales[0] ?: Locale.getDefault()
                val amount = BillingFormat.money(price.toDouble(), locale)
                b.resultAutoCaption.text = if (months == 1) {
                    getString(R.string.pay_res_auto_month, amount)
                } else {
                    getString(R.string.pay_res_auto_months, months, amount)
                }
                autoRenew = sub.autoRenewal
                // Set without animation because this is the initial value, not a user action.
                b.resultAutoSwitch.setChecked(sub.autoRenewal, animate = false)
                b.resultAutoRow.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Flips auto-renewal on the server and shows the new position before the answer arrives. A
     * false result or any exception restores the previous value and shows a toast.
     */
    private fun toggleAutoRenew() {
        val b = binding ?: return
        // A null value means billing hasn't confirmed the row applies, so taps are ignored.
        val current = autoRenew ?: return
        val target = !current
        performLightClick(b.resultAutoRow)
        // Бэкенд отвечает только bool — двигаем тумблер оптимистично и откатываем
        // при неудаче, чтобы отклик был мгновенным.
        b.resultAutoSwitch.setChecked(target, animate = true)
        autoRenew = target
        // Disabled while the request is in flight so a second tap can't start an overlapping
        // change.
        b.resultAutoRow.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = try {
                viewModel.apiService.setAutoRenew(target)
            } catch (_: Exception) {
                false
            }
            // If the view is gone by the time the answer arrives, nothing is re-enabled or rolled
            // back.
            val bb = binding ?: return@launch
            bb.resultAutoRow.isEnabled = true
            if (!ok) {
                autoRenew = current
                bb.resultAutoSwitch.setChecked(current, animate = true)
                FoxToast.show(requireContext(), R.string.pay_autorenew_failed)
            }
        }
    }

    /**
     * Swaps the spinner for a tinted result symbol and fades it in from 96% scale over 420 ms. The
     * curve's control point y = 1.42 exceeds 1, so the icon briefly overshoots full size before
     * settling.
     */
    private fun showIcon(backgroundRes: Int, symbolRes: Int, tintRes: Int) {
        val b = binding ?: return
        b.resultSpinner.visibility = View.GONE
        b.resultIcon.visibility = View.VISIBLE
        b.resultIcon.setBackgroundResource(backgroundRes)
        b.resultIcon.setImageResource(symbolRes)
        b.resultIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), tintRes))
        b.resultIcon.scaleX = 0.96f
        b.resultIcon.scaleY = 0.96f
        b.resultIcon.alpha = 0f
        b.resultIcon.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(420L)
            .setInterpolator(PathInterpolator(0.34f, 1.42f, 0.42f, 1.0f))
            .start()
    }

    /**
     * Closing from either button, a swipe, or Idle all pass through here.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Смена конфигурации пересоздаёт активити и шит вместе с ней — тогда
        // завершённый стейт сбрасывать нельзя.
        if (activity?.isChangingConfigurations == true) return
        // Waiting is left untouched so the pending payment keeps its state after the sheet closes.
        when (PaymentFlow.state.value) {
            is PaymentFlow.State.Succeeded, is PaymentFlow.State.Failed ->
                context?.let { PaymentFlow.reset(it) } // успех/ошибку снимаем
            else -> Unit // в ожидании стейт не трогаем
        }
    }

    override fun onDestroyView() {
        // Cleared before super so pending coroutines see null and skip their view updates.
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "payment_result_sheet"

        /**
         * Shows at most one instance per manager, and never after the state is saved, when a
         * commit would throw IllegalStateException.
         */
        fun show(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) != null || fm.isStateSaved) return
            PaymentResultSheet().show(fm, TAG)
        }
    }
}

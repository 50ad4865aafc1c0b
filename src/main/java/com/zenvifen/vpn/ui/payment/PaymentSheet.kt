/*
 * Runs one bottom sheet for buying, renewing or changing a subscription. On view creation it loads
 * billing info, resolves the mode and seeds tier, device count, term and the save-card flag from
 * the subscription, then draws plan tiles, the device stepper or grid, and term tiles. Every
 * selection change goes through requestQuote, which waits 250 ms, sends the server an order built
 * by order(), and then shows either a summary or an error state. The pay button either opens the
 * child unbind sheet or calls pay(), which needs a stored quote and hands off to PaymentFlow and
 * PaymentResultSheet.
 */
package com.zenvifen.vpn.ui.payment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.BillingInfo
import com.zenvifen.vpn.api.BillingOrder
import com.zenvifen.vpn.api.BillingPlan
import com.zenvifen.vpn.api.BillingQuote
import com.zenvifen.vpn.databinding.ItemPlanCardBinding
import com.zenvifen.vpn.databinding.ItemSummaryRowBinding
import com.zenvifen.vpn.databinding.ItemTermTileBinding
import com.zenvifen.vpn.databinding.SheetPaymentBinding
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.ui.widget.FoxBottomSheet
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Шторка оплаты подписки: покупка, продление или смена конфигурации — одно окно.
 * Устройства — степпер по шагу 1 и сетка выбора; тариф выбирается при покупке и смене
 * (при продлении берутся тариф и устройства подписки). Цену считает сервер — шторка
 * только показывает сводку расчёта.
 */
class PaymentSheet : FoxBottomSheet(), UnbindSheet.Host {

    /**
     * Отвязка устройств завершена в дочерней шторке [UnbindSheet] — пересчитываем цену.
     */
    override fun onUnbindDone() {
        // requestQuote also resets needsUnbind, so the button leaves its unbind role once the next
        // quote succeeds.
        requestQuote()
    }

    /** auto — вид берётся из подписки (оплаченная подписка → продление, иначе покупка). */
    enum class Mode { AUTO, BUY, RENEW, CHANGE }

    /**
     * Shared with the host activity; its apiService makes all three billing calls here:
     * getBilling, quoteBilling and payBilling.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Set in onCreateSheetContent and cleared in onDestroyView. Methods return early while it is
     * null, so late coroutine results never touch a destroyed view.
     */
    private var binding: SheetPaymentBinding? = null
    /**
     * BUY is only a placeholder: onViewCreated replaces it from the arguments, and
     * setupFromBilling resolves AUTO.
     */
    private var mode: Mode = Mode.BUY

    /**
     * Stays null until /billing loads. Until then planFor returns null, so the plan-dependent
     * renders do nothing.
     */
    private var billing: BillingInfo? = null
    private var isPremium = true
    /**
     * The defaults of isPremium, devices, months and saveCard are overwritten by setupFromBilling
     * before anything is quoted.
     */
    private var devices = 1
    private var months = 1
    /**
     * Seeded from recurringEnabled. BUY and RENEW orders send it; CHANGE orders always send false.
     */
    private var saveCard = true

    /** Последний полученный расчёт; без него оплата не запускается. */
    private var quote: BillingQuote? = null
    /**
     * Blocks a second pay() while payBilling is running. It is cleared as soon as the call
     * returns, before the result is handled.
     */
    private var paying = false
    /** Кнопка превратилась в «Выпуск устройства» — нажатие открывает шторку отвязки. */
    private var needsUnbind = false
    /**
     * renderDevices rebuilds the number grid only while this is true.
     */
    private var gridOpen = false
    /**
     * Each new quote request cancels the previous job. A job cancelled during its delay never
     * reaches the server.
     */
    private var quoteJob: Job? = null

    override fun onCreateSheetContent(inflater: LayoutInflater, body: LinearLayout, savedInstanceState: Bundle?) {
        // The layout is attached to body directly (attachToRoot = true).
        binding = SheetPaymentBinding.inflate(inflater, body, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        // низ шторки прижат к нижнему краю, кнопка оплаты не уезжает под навигацию
        b.sheetContent.applySystemBarInsets(bottom = true)

        // The mode falls back to AUTO when the key is absent. requireArguments and Mode.valueOf
        // throw if the sheet was created without arguments or with an unknown name.
        mode = Mode.valueOf(requireArguments().getString(ARG_MODE, Mode.AUTO.name))
        // Drawn before billing loads: AUTO falls under the buy title, and the subtitle stays
        // hidden because billing is null.
        renderTitle()

        b.payLoadingSpinner.color = ContextCompat.getColor(requireContext(), R.color.color_muted_label)
        // Подрезаем прокрутку под 90% высоты окна, чтобы кнопка оплаты оставалась на экране.
        b.sheetContent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val windowHeight = activity?.window?.decorView?.height ?: return@addOnLayoutChangeListener
            // Example: window 2000 px gives a cap of 1800. With sheetContent 1500 px and payScroll
            // 1000 px, the non-scrolling part is 500 px. Adding 36 dp (108 px at density 3) gives
            // target = 1800 − 608 = 1192.
            val cap = (windowHeight * 0.9f).toInt()
            val target = cap - (b.sheetContent.height - b.payScroll.height + dp(GRABBER_DP))
            // The inequality check stops the listener from re-posting the same height after the
            // relayout that its own change causes. Posting moves the change out of the current
            // layout pass.
            if (windowHeight > 0 && target != b.payScroll.maxHeightPx) {
                b.payScroll.post { b.payScroll.maxHeightPx = target }
            }
        }

        b.payClose.setOnClickListener { dismiss() }
        // setDevices clamps the value, so tapping minus at the plan minimum or plus at 20 does
        // nothing.
        b.devicesMinus.setOnClickListener { it.performLightClick(); setDevices(devices - 1) }
        b.devicesPlus.setOnClickListener { it.performLightClick(); setDevices(devices + 1) }
        b.devicesValue.setOnClickListener { it.performLightClick(); toggleGrid() }
        b.paySupport.applyPressScale()
        b.paySupport.setOnClickListener {
            it.performLightClick()
            // The draft describes the current tier and device count, and it is passed to the
            // support screen.
            val draft = getString(R.string.pay_support_draft,
                BillingFormat.planName(requireContext(), isPremium),
                resources.getQuantityString(R.plurals.pay_devices_count, devices, devices))
            // The activity is captured before dismiss() and used after it.
            val activity = activity as? MainActivity
            dismiss()
            activity?.openSupport(draft)
        }
        b.payButton.applyPressScale()
        b.payButton.setOnClickListener {
            it.performLightClick()
            // needsUnbind is set only by the devices_bound branch of renderQuoteError.
            if (needsUnbind) openUnbind() else pay()
        }

        // данные /billing грузятся при каждом создании view
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception becomes null and shows the load error. There is no retry path inside
            // this sheet.
            val info = try {
                viewModel.apiService.getBilling()
            } catch (e: Exception) {
                null
            }
            // The sheet may have been detached while the request was running.
            if (!isAdded) return@launch
            if (info == null) {
                b.payLoadingSpinner.isVisible = false
                b.payLoadingError.isVisible = true
                return@launch
            }
            // This must be assigned before setupFromBilling, because planFor reads billing.
            billing = info
            setupFromBilling(info)
        }
    }

    private fun setupFromBilling(info: BillingInfo) {
        val b = binding ?: return
        val sub = info.subscription
        if (mode == Mode.AUTO) {
            mode = when {
                // AUTO resolves to RENEW when there is an active paid subscription or any positive
                // planMonths, and to BUY otherwise. CHANGE is only ever chosen explicitly.
                sub?.hasActivePaid == true -> Mode.RENEW
                (sub?.planMonths ?: 0) > 0 -> Mode.RENEW
                else -> Mode.BUY
            }
        }
        // без подписки с устройствами по умолчанию выбран «Белый список»
        isPremium = sub?.takeIf { it.devices > 0 }?.isPremium ?: true
        // Example: a subscription with 0 devices starts at 1. If the plan minimum is 3, coerceIn
        // raises it to 3. The upper bound is 20.
        var startDevices = sub?.devices?.takeIf { it > 0 } ?: 1
        startDevices = startDevices.coerceIn(planFor(isPremium)?.minDevices ?: 1, MAX_DEVICES)
        devices = startDevices
        // Only terms offered as tiles are accepted. A planMonths of 2 falls back to 1.
        months = sub?.planMonths?.takeIf { it in TERMS } ?: 1
        saveCard = info.recurringEnabled

        renderTitle()
        b.payLoading.isVisible = false
        b.payForm.isVisible = true
        // RENEW hides the plan and device blocks; CHANGE hides the term grid, and its order
        // carries 0 months.
        b.planRow.isVisible = mode != Mode.RENEW
        // продление фиксирует действующую конфигурацию (тариф/устройства менять нельзя) —
        // блок устройств для него бессмысленен
        b.devicesBlock.isVisible = mode != Mode.RENEW
        b.termGrid.isVisible = mode != Mode.CHANGE
        // renderQuote keeps this error visible for as long as paymentsEnabled is false.
        if (!info.paymentsEnabled) {
            b.payError.text = info.paymentsNotice ?: getString(R.string.pay_disabled)
            b.payError.isVisible = true
        }

        // The renders run before the quote so the controls show the seeded state while the price
        // is calculated.
        renderPlans()
        renderDevices()
        renderTerms()
        requestQuote()
    }

    private fun renderTitle() {
        val b = binding ?: return
        // CHANGE gets a subtitle only when AccountFormat.expiryDate yields a value. RENEW gets one
        // only once the subscription is known.
        b.payTitle.setText(when (mode) {
            Mode.RENEW -> R.string.pay_renew_title
            Mode.CHANGE -> R.string.pay_change_title
            else -> R.string.pay_buy_title
        })
        val sub = billing?.subscription
        val head = when (mode) {
            Mode.RENEW -> sub?.let { configLabel(it.isPremium, it.devices) }
            Mode.CHANGE -> AccountFormat.expiryDate(sub?.expiryDate)
                ?.let { getString(R.string.pay_change_head, it) }
            else -> null
        }
        b.paySubtitle.text = head
        b.paySubtitle.isVisible = !head.isNullOrBlank()
    }

    /**
     * Returns the first plan of the requested tier. It is null when billing has not loaded or no
     * plan of that tier exists.
     */
    private fun planFor(premium: Boolean): BillingPlan? =
        billing?.plans?.firstOrNull { it.isPremium == premium }

    // -- тариф --

    private fun renderPlans() {
        val b = binding ?: return
        val plans = billing?.plans.orEmpty()
        // All tiles are rebuilt on every call; the selection state comes from isPremium.
        b.planRow.removeAllViews()
        plans.forEachIndexed { index, plan ->
            val tile = ItemPlanCardBinding.inflate(layoutInflater, b.planRow, false)
            (tile.root.layoutParams as LinearLayout.LayoutParams).marginStart = if (index > 0) dp(8) else 0
            tile.planName.text = BillingFormat.planName(requireContext(), plan.isPremium)
            tile.planSub.setText(if (plan.isPremium) R.string.pay_plan_whitelist_sub else R.string.pay_plan_standard_sub)
            tile.root.isSelected = plan.isPremium == isPremium
            tile.root.applyPressScale()
            tile.root.setOnClickListener {
                // Tapping the tile that is already selected neither vibrates nor requests a quote.
                if (plan.isPremium == isPremium) return@setOnClickListener
                it.performLightClick()
                isPremium = plan.isPremium
                // устройств не меньше минимума выбранного тарифа
                devices = devices.coerceAtLeast(plan.minDevices)
                // The minimum, hint, step price and term estimates all depend on the plan, so
                // every block is redrawn.
                renderPlans()
                renderDevices()
                renderTerms()
                requestQuote()
            }
            b.planRow.addView(tile.root)
        }
    }

    // -- устройства: степпер шагом 1 + сетка выбора --

    private fun setDevices(value: Int) {
        val plan = planFor(isPremium)
        // Example: at 20 devices, plus asks for 21, which is clamped to 20. That equals the
        // current value, so no quote is sent.
        val clamped = value.coerceIn(plan?.minDevices ?: 1, MAX_DEVICES)
        if (clamped == devices) return
        devices = clamped
        renderDevices()
        renderTerms()
        requestQuote()
    }

    private fun toggleGrid() {
        val b = binding ?: return
        gridOpen = !gridOpen
        b.devicesGrid.isVisible = gridOpen
        if (gridOpen) {
            // The grid content is refreshed before it fades and slides up by 8 dp. Closing it only
            // hides it, without animation.
            renderDevices()
            b.devicesGrid.alpha = 0f
            b.devicesGrid.translationY = dp(8).toFloat()
            b.devicesGrid.animate().alpha(1f).translationY(0f).setDuration(220).start()
        }
    }

    private fun renderDevices() {
        val b = binding ?: return
        // Without a plan for the chosen tier, the stepper keeps its previous values.
        val plan = planFor(isPremium) ?: return
        b.devicesValue.text = devices.toString()
        b.devicesMinus.isEnabled = devices > plan.minDevices
        b.devicesPlus.isEnabled = devices < MAX_DEVICES
        b.devicesHint.text = getString(R.string.pay_devices_hint, plan.minDevices, money(plan.deviceStep))
        // While open, the grid is redrawn so the selection and the disabled cells follow the new
        // count and minimum.
        if (gridOpen) renderGrid(plan.minDevices)
    }

    private fun renderGrid(minDevices: Int) {
        val b = binding ?: return
        val ctx = requireContext()
        b.devicesGrid.removeAllViews()
        // Cells 1 to 20 are always created. Those below the minimum are disabled and get no click
        // listener.
        for (n in 1..MAX_DEVICES) {
            val below = n < minDevices
            val cell = TextView(ctx).apply {
                text = n.toString()
                gravity = Gravity.CENTER
                textSize = 14f
                typeface = ResourcesCompat.getFont(ctx, R.font.instrument_sans_medium)
                fontFeatureSettings = "tnum"
                setBackgroundResource(R.drawable.bg_num_cell)
                isSelected = n == devices
                setTextColor(ContextCompat.getColor(ctx, when {
                    below -> R.color.color_stepper_disabled
                    n == devices -> R.color.color_on_surface
                    else -> R.color.color_muted_strong
                }))
                isEnabled = !below
                if (!below) {
                    applyPressScale(0.95f)
                    setOnClickListener {
                        it.performLightClick()
                        // The grid is closed before setDevices so that renderDevices skips
                        // rebuilding it.
                        gridOpen = false
                        b.devicesGrid.isVisible = false
                        setDevices(n)
                    }
                }
            }
            // A weighted column spec with width 0 spreads the cells evenly across the columns.
            b.devicesGrid.addView(cell, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                height = dp(38)
                setMargins(dp(3), dp(3), dp(3), dp(3))
            })
        }
    }

    // -- срок --

    private fun renderTerms() {
        val b = binding ?: return
        val sub = billing?.subscription
        // при продлении тариф/устройства берём из подписки
        val plan = planFor(if (mode == Mode.RENEW) sub?.isPremium ?: isPremium else isPremium) ?: return
        val devCount = if (mode == Mode.RENEW) sub?.devices ?: devices else devices

        // Four columns need at least 350 dp and 250 dp after dividing by the font scale (never by
        // less than 1). Example: 360 dp at scale 1.5 gives 240, so there are two columns.
        val cols = if (resources.configuration.screenWidthDp >= 350
            && resources.configuration.screenWidthDp / resources.configuration.fontScale.coerceAtLeast(1f) >= 250f
        ) 4 else 2
        b.termGrid.columnCount = cols

        b.termGrid.removeAllViews()
        TERMS.forEach { months ->
            val term = plan.terms.find { it.months == months } ?: return@forEach
            val tile = ItemTermTileBinding.inflate(layoutInflater, b.termGrid, false)
            tile.termLabel.text = getString(R.string.pay_term, months)
            // The tile price is a local estimate from BillingFormat.estimate; the server quote
            // only shows in the summary.
            tile.termPrice.text = getString(R.string.pay_price, money(estimate(plan, devCount, term.price).toDouble()))
            // Example: monthlyPrice 300 over 3 months is 900. A term price of 810 gives 1 − 0.9 =
            // 0.1, shown as −10%. One-month terms never show a discount.
            val off = if (months > 1 && term.monthlyPrice > 0)
                (100 * (1 - term.price / (term.monthlyPrice * months))).roundToInt() else 0
            // A single space is set instead of empty text when there is no discount.
            tile.termChip.text = if (off > 0) "−$off%" else " "
            tile.termChip.setTextColor(ContextCompat.getColor(requireContext(),
                if (months == 12) R.color.color_primary else R.color.color_muted_label))
            tile.root.isSelected = months == this.months
            tile.root.applyPressScale(0.96f)
            tile.root.setOnClickListener {
                if (months == this.months) return@setOnClickListener
                it.performLightClick()
                // this.months is the field; the bare months is the lambda's term value.
                this.months = months
                renderTerms()
                requestQuote()
            }
            b.termGrid.addView(tile.root)
        }
    }

    // -- расчёт и оплата --

    private fun estimate(plan: BillingPlan, dev: Int, termPrice: Double): Long =
        BillingFormat.estimate(plan, dev, termPrice)

    /**
     * This is built fresh on each call from the current fields, so the quote and the payment both
     * send the selection as it is at that moment.
     */
    private fun order(): BillingOrder = when (mode) {
        Mode.RENEW -> BillingOrder("extend", isPremium, devices, months, saveCard)
        // смена — без срока и без сохранения карты
        Mode.CHANGE -> BillingOrder("change", isPremium, devices, 0, false)
        else -> BillingOrder("buy", isPremium, devices, months, saveCard)
    }

    private fun setPayEnabled(enabled: Boolean) {
        val b = binding ?: return
        b.payButton.isEnabled = enabled
        // The alpha is reset to 1; the disabled look comes only from the background and text
        // color.
        b.payButton.alpha = 1f
        b.payButton.setBackgroundResource(
            if (enabled) R.drawable.bg_button_light_large else R.drawable.bg_button_disabled_large)
        b.payButton.setTextColor(ContextCompat.getColor(requireContext(),
            if (enabled) R.color.color_on_button_light else R.color.color_disabled_strong))
    }

    private fun requestQuote() {
        val b = binding ?: return
        // Clearing the quote makes pay() refuse until a new quote arrives. The button shows the
        // calculating text in the meantime.
        quote = null
        needsUnbind = false
        setPayEnabled(false)
        b.payButton.setText(R.string.pay_calculating)
        quoteJob?.cancel()
        quoteJob = viewLifecycleOwner.lifecycleScope.launch {
            // короткий debounce — чтобы не выстрелить расчётом на каждый тап степпера
            delay(250)
            // runCatching turns any failure into renderQuoteError, where a non-ApiException falls
            // into the generic branch.
            val result = runCatching { viewModel.apiService.quoteBilling(order()) }
            if (!isAdded) return@launch
            result.onSuccess { renderQuote(it) }
            result.onFailure { renderQuoteError(it) }
        }
    }

    private fun renderQuote(q: BillingQuote) {
        val b = binding ?: return
        quote = q
        b.downgradeBlock.isVisible = false
        // The error stays visible only while payments are disabled; other earlier errors are
        // hidden.
        b.payError.isVisible = billing?.paymentsEnabled == false

        b.summaryRows.removeAllViews()
        val config = configLabel(q.isPremium, q.devices)
        when (mode) {
            Mode.CHANGE -> {
                addConfigRow()
                // Example: price 500 and discount 200 give a surcharge row of 300. When the
                // difference is 0 or less, no row is shown.
                val costDiff = q.price - q.discount
                if (costDiff > 0) {
                    // With no days left, the label drops the day count.
                    val days = remainingDays()
                    val label = if (days > 0) getString(R.string.pay_surcharge_days,
                        resources.getQuantityString(R.plurals.pay_days, days, days)) else getString(R.string.pay_surcharge)
                    addSummaryRow(label, getString(R.string.pay_price, money(costDiff)), secondary = true)
                }
            }
            else -> {
                addSummaryRow(getString(R.string.pay_config_term, config, getString(R.string.pay_term, q.months)),
                    getString(R.string.pay_price, money(q.price)))
                if (q.discount > 0) addSummaryRow(getString(R.string.pay_discount),
                    getString(R.string.pay_minus, money(q.discount)), secondary = true)
            }
        }
        // The bonus row is shown in every mode.
        if (q.bonus > 0)
            addSummaryRow(getString(R.string.pay_from_balance), getString(R.string.pay_minus, money(q.bonus)), secondary = true)

        // The paying labels are checked first; the free labels apply only when toPay is 0 or less.
        b.payButton.text = when {
            q.toPay > 0 && mode == Mode.CHANGE -> getString(R.string.pay_button_surcharge, money(q.toPay))
            q.toPay > 0 -> getString(R.string.pay_button, money(q.toPay))
            mode == Mode.RENEW -> getString(R.string.pay_button_renew_free)
            mode == Mode.CHANGE -> getString(R.string.pay_apply)
            else -> getString(R.string.pay_button_free)
        }
        // When billing is unknown, payments are treated as enabled.
        val payable = billing?.paymentsEnabled ?: true
        b.paySupport.isVisible = false
        b.payButton.isVisible = true
        // A quote with nothing to pay can still be applied while payments are disabled.
        setPayEnabled(payable || q.toPay <= 0)

        val until = AccountFormat.expiryDate(q.newExpiry)
        // Example: price 15, discount 0 and bonus 8 leave 7 for the card. That is below
        // MIN_CARD_PAYMENT 10, so a CHANGE quote shows the minimum-card note.
        val card = q.price - q.discount - q.bonus
        b.payNote.text = when {
            mode == Mode.CHANGE && card > 0 && card < MIN_CARD_PAYMENT -> getString(R.string.pay_min_card)
            // The empty text is what hides the note below.
            until == null || mode == Mode.CHANGE -> ""
            mode == Mode.RENEW -> getString(R.string.pay_note_extend, until)
            else -> getString(R.string.pay_note_until, until)
        }
        b.payNote.isVisible = b.payNote.text.isNotEmpty()
    }

    private fun renderQuoteError(error: Throwable) {
        val b = binding ?: return
        b.summaryRows.removeAllViews()
        b.payNote.isVisible = false
        // The server error code is taken from the ApiException message. Other throwables give
        // null.
        val code = (error as? ApiException)?.message
        b.paySupport.isVisible = false
        when (code) {
            "nothing_to_change" -> {
                addConfigRow()
                b.downgradeBlock.isVisible = false
                b.payButton.isVisible = true
                b.payButton.setText(R.string.pay_apply)
                setPayEnabled(false)
                b.payNote.setText(R.string.pay_nothing_to_change)
                b.payNote.isVisible = true
                b.payError.isVisible = false
            }
            "devices_bound" -> {
                b.downgradeBlock.isVisible = false
                b.payButton.isVisible = true
                setPayEnabled(true)
                b.payButton.setText(R.string.unbind_open)
                b.payError.text = errorText(code)
                b.payError.isVisible = true
                needsUnbind = true
            }
            "downgrade_via_support" -> {
                addConfigRow()
                b.downgradeBlock.isVisible = true
                b.downgradeSub.text = getString(R.string.pay_downgrade_sub,
                    AccountFormat.expiryDate(billing?.subscription?.expiryDate) ?: "")
                b.payButton.isVisible = false
                b.paySupport.isVisible = true
                b.payError.isVisible = false
            }
            else -> {
                b.downgradeBlock.isVisible = false
                b.payButton.isVisible = true
                setPayEnabled(false)
                b.payButton.setText(R.string.pay_calculating)
                b.payError.text = errorText(code)
                b.payError.isVisible = true
            }
        }
    }

    private fun addSummaryRow(label: String, value: String, secondary: Boolean = false) {
        val b = binding ?: return
        val row = ItemSummaryRowBinding.inflate(layoutInflater, b.summaryRows, false)
        // A divider is shown only from the second row onward.
        row.summaryDivider.isVisible = b.summaryRows.childCount > 0
        row.summaryLabel.text = label
        row.summaryValue.text = value
        if (secondary) {
            row.summaryLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_muted_label))
            // Only values starting with "−" get the muted value color.
            if (value.startsWith("−"))
                row.summaryValue.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_muted_strong))
        }
        b.summaryRows.addView(row.root)
    }

    /**
     * Строка сводки: выбранная конфигурация и её месячная ставка по плану — без запроса к серверу.
     */
    private fun addConfigRow() {
        if (binding == null) return
        val plan = planFor(isPremium) ?: return
        val month = plan.terms.find { it.months == 1 } ?: return
        // Example: a one-month price of 300, step 100 and 5 devices with minimum 3 give extra 200,
        // so the extra-rate text is used. At or below the minimum the plain monthly text is used.
        val extra = plan.deviceStep * (devices - plan.minDevices).coerceAtLeast(0)
        val monthlyText = if (extra > 0) getString(R.string.pay_monthly_extra, money(month.price),
            money(extra))
        else getString(R.string.pay_monthly, money(month.price))
        addSummaryRow(configLabel(isPremium, devices), monthlyText)
    }

    /** Оставшиеся дни подписки (с округлением) — для строки доплаты при смене. */
    private fun remainingDays(): Int {
        val expiry = billing?.subscription?.expiryDate ?: return 0
        val end = runCatching {
            // A missing or unparsable date gives 0 days. The date is read in the device's default
            // time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiry)?.time
        }.getOrNull() ?: return 0
        // kotlin.math.round rounds ties to even: 36 hours is 1.5 days, giving 2, while 2.5 days
        // gives 2. Past dates give 0.
        return round((end - System.currentTimeMillis()) / 86_400_000.0).toInt().coerceAtLeast(0)
    }

    private fun errorText(code: String?): String = when (code) {
        "payments_disabled" -> billing?.paymentsNotice ?: getString(R.string.pay_disabled)
        "devices_bound" -> getString(R.string.pay_error_devices_bound)
        "quote_failed", "yookassa_error", "internal_error", "" -> getString(R.string.pay_error_generic)
        else -> if (code != null && code.contains(' ')) code else getString(R.string.pay_error_generic)
    }

    /** Открыть шторку отвязки устройств дочерним фрагментом. */
    private fun openUnbind() {
        // The tag check stops a double tap from stacking two unbind sheets.
        if (childFragmentManager.findFragmentByTag("unbind_sheet") != null) return
        UnbindSheet.newInstance(devices).show(childFragmentManager, "unbind_sheet")
    }

    private fun pay() {
        // Payment needs a stored quote, so it cannot run while a quote is pending or after a quote
        // error.
        if (paying || quote == null) return
        val b = binding ?: return
        paying = true
        setPayEnabled(false)
        // вид заявки для PaymentFlow
        val op = order().kind ?: "buy"
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching { viewModel.apiService.payBilling(order()) }
            if (!isAdded) return@launch
            // This is cleared before the result is handled, so the button can be tapped again
            // after any failure.
            paying = false
            result.onSuccess { pay ->
                val host = requireActivity()
                if (pay.applied) {
                    // применено без оплаты — ссылки на оплату нет
                    PaymentFlow.appliedWithoutPayment(op, pay.expiryDate)
                    // The result sheet is shown on the activity's fragment manager so it stays
                    // after this sheet is dismissed.
                    PaymentResultSheet.show(host.supportFragmentManager)
                    dismiss()
                } else {
                    val id = pay.paymentId
                    val url = pay.confirmationUrl
                    if (id == null || url == null) {
                        // нет данных для оплаты — показываем общую ошибку
                        renderQuoteError(ApiException(500, "internal_error"))
                        return@onSuccess
                    }
                    // start returns false when the payment page could not be opened; the sheet
                    // then stays open and the button becomes usable again.
                    if (!PaymentFlow.start(host, id, url, op)) {
                        // страница оплаты не открылась
                        b.payError.setText(R.string.pay_open_failed)
                        b.payError.isVisible = true
                        setPayEnabled(true)
                    } else {
                        PaymentResultSheet.show(host.supportFragmentManager)
                        dismiss()
                    }
                }
            }
            result.onFailure { error ->
                setPayEnabled(true)
                // Payment errors go through the same code-to-text mapping as quote errors.
                b.payError.text = errorText((error as? ApiException)?.message)
                b.payError.isVisible = true
            }
        }
    }

    private fun configLabel(premium: Boolean, dev: Int): String =
        BillingFormat.planName(requireContext(), premium) + " · " +
            resources.getQuantityString(R.plurals.pay_devices_count, dev, dev)

    private fun money(value: Double): String {
        // The first configured locale is used, falling back to the JVM default.
        val loc = resources.configuration.locales[0] ?: Locale.getDefault()
        return BillingFormat.money(value, loc)
    }

    /**
     * The value is truncated: 8 dp at density 2.625 gives 21 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // Cancelling before the binding is cleared stops a pending quote from rendering
        // afterwards.
        quoteJob?.cancel()
        binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "payment_sheet"
        private const val ARG_MODE = "mode"
        // высота области захвата шторки, dp
        private const val GRABBER_DP = 36

        /**
         * This is the upper bound for the stepper and grid, and the number of grid cells.
         */
        private const val MAX_DEVICES = 20
        /**
         * This is compared only with the card amount of CHANGE quotes.
         */
        private const val MIN_CARD_PAYMENT = 10.0
        /**
         * This sets the order of the term tiles and the months accepted when seeding from a
         * subscription.
         */
        private val TERMS = listOf(1, 3, 6, 12)

        /**
         * This is the only place the mode argument is set, which onViewCreated requires.
         */
        fun newInstance(mode: Mode): PaymentSheet = PaymentSheet().apply {
            arguments = bundleOf(ARG_MODE to mode.name)
        }
    }
}

/*
 * Runs the key-entry login screen. Input, paste and keyboard actions all go through submit(),
 * which calls the shared MainViewModel's signIn in the view lifecycle scope and passes the
 * LoginResult to handle(). handle() then does one of these: sets an inline message, starts a
 * per-second rate-limit countdown, marks the screen offline so it can retry later, opens a
 * LoginIssueSheet, or builds the success overlay that ends in enterApp(). The screen's state lives
 * in a few mutable fields, and each change is followed by render(), which redraws the field,
 * button and offline banner from those fields alone. A default-network callback is registered in
 * onStart and removed in onStop; it flips offline and resubmits a deferred login when one is
 * pending.
 */
package com.zenvifen.vpn.ui

import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.Store
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.databinding.FragmentLoginBinding
import com.zenvifen.vpn.ui.payment.PaymentSheet
import com.zenvifen.vpn.ui.sheets.LoginDevice
import com.zenvifen.vpn.ui.sheets.LoginIssueSheet
import com.zenvifen.vpn.ui.sheets.UpdateSheet
import com.zenvifen.vpn.ui.widget.FoxToast
import com.zenvifen.vpn.utils.AccountFormat
import com.zenvifen.vpn.utils.applySystemBarInsets
import com.zenvifen.vpn.utils.performLightClick
import com.zenvifen.vpn.utils.navigateFrom
import com.zenvifen.vpn.utils.applyPressScale
import com.zenvifen.vpn.viewmodel.LoginResult
import com.zenvifen.vpn.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements LoginIssueSheet.Host; onIssuePrimary and onIssueDismissed below are that interface's
 * callbacks.
 */
class LoginFragment : Fragment(R.layout.fragment_login), LoginIssueSheet.Host {

    /**
     * Set in onViewCreated and cleared in onDestroyView; while null, every UI helper returns early
     * without doing anything.
     */
    private var binding: FragmentLoginBinding? = null
    /**
     * Scoped to the activity, so login state and any pending device-limit login are shared with
     * the activity and its other fragments.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /**
     * True from submit() until handle() receives the result; it blocks a second submit and
     * disables the input. onDestroyView resets it because a cancelled request never reaches
     * handle().
     */
    private var checking = false
    private var msg: Msg? = null        // сообщение под полем (цвет/иконка/текст)
    /**
     * Mirrors keyInput focus; used only to choose the field's stroke colour when no message is
     * shown.
     */
    private var focused = false
    private var rateLeft = 0            // секунды до конца rate-limit'а
    private var rateJob: Job? = null
    /**
     * offline drives the button label and the banner; loginWhenOnline records that a login was
     * wanted while offline, so setOffline(false) resubmits.
     */
    private var offline = false
    private var loginWhenOnline = false
    /**
     * Non-null only when registration succeeded, which lets onStop unregister exactly what was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var pulse: ObjectAnimator? = null   // пульс точки офлайн-баннера

    /**
     * Each message bundles tone, icon and text; link shows msgLink, which opens the bot. setMsg
     * shakes the field only for login_error tones, which here means FORMAT and NOT_FOUND.
     */
    private enum class Msg(
        @ColorRes val tone: Int,
        @DrawableRes val icon: Int,
        @StringRes val text: Int,
        val link: Boolean = false,
    ) {
        EMPTY(R.color.login_warn, R.drawable.ic_sym_info, R.string.login_msg_empty),
        FORMAT(R.color.login_error, R.drawable.ic_sym_error, R.string.login_msg_format),
        NOT_FOUND(R.color.login_error, R.drawable.ic_sym_error, R.string.login_msg_notfound, link = true),
        RATE(R.color.login_warn, R.drawable.ic_sym_schedule, R.string.login_msg_rate),
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // fitToHeight runs before the logged-in check, so the brand zone is sized even when the
        // screen is left inert.
        binding = FragmentLoginBinding.bind(view)
        view.applySystemBarInsets(true, true, true, true)
        fitToHeight()
        // Уже авторизованы — просто выходим.
        if (viewModel.isLoggedIn.value) return

        setupListeners()
        // Точное состояние сети на момент открытия.
        offline = !viewModel.hasNetwork()
        // rateLeft outlives the view because onDestroyView only cancels the job, so a recreated
        // view resumes the countdown from the seconds that remain.
        if (rateLeft > 0) startRate(rateLeft)
        render()
    }

    /** На низких экранах (< 700dp) бренд-зона ужимается, чтобы вкладка влезала целиком. */
    private fun fitToHeight() {
        val b = binding ?: return
        // At 700dp and above the layout values stay as they are; below that, the fox box becomes
        // 116dp, the image 76dp, and the label row's top margin 24dp.
        if (resources.configuration.screenHeightDp >= 700) return
        fun size(view: View, d: Int) {
            view.updateLayoutParams<ViewGroup.LayoutParams> { width = dp(d); height = dp(d) }
        }
        size(b.foxBox, 116)
        size(b.foxImage, 76)
        b.labelRow.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = dp(24) }
    }

    private fun setupListeners() {
        val b = binding ?: return
        listOf(b.loginButton, b.qrLoginButton, b.pasteButton, b.successRenew, b.successHome)
            .forEach { it.applyPressScale() }
        b.clearButton.applyPressScale(0.92f)

        // The button and the IME Go/Done actions share submit(), so the checking, rate-limit and
        // offline guards apply to both.
        b.loginButton.setOnClickListener { it.performLightClick(); submit() }
        // Enter на клавиатуре (IME даёт Go или Done).
        b.keyInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        b.keyInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (msg != Msg.RATE) msg = null   // ввод сбрасывает ошибку; таймер rate-limit длится
                render()
            }
        })
        // Focus only changes the stroke highlight; render() recomputes it.
        b.keyInput.setOnFocusChangeListener { _, hasFocus -> focused = hasFocus; render() }
        b.pasteButton.setOnClickListener { it.performLightClick(); paste() }
        // Clearing goes through the TextWatcher, which drops any message except RATE and
        // re-renders.
        b.clearButton.setOnClickListener { it.performLightClick(); b.keyInput.setText("") }

        b.msgLink.setOnClickListener { it.performLightClick(); openBot() }
        // Переход на экран входа по QR.
        b.qrLoginButton.setOnClickListener {
            it.performLightClick()
            navigateFrom(R.id.navigation_login, R.id.action_login_to_qr_login)
        }
        b.telegramLink.setOnClickListener { it.performLightClick(); openBot() }
    }

    private fun paste() {
        val b = binding ?: return
        val cm = requireContext().getSystemService(ClipboardManager::class.java)
        // Only the first non-blank line is kept, trimmed. For example, a clip of "\n  abc \nxyz"
        // yields "abc". A missing clip, an empty clip or an all-blank clip shows the toast and
        // leaves the field untouched.
        val text = cm?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(requireContext())
            ?.toString()
            ?.lines()          // берём первую непустую строку
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }
        if (text.isNullOrEmpty()) {
            FoxToast.show(requireContext(), getString(R.string.login_clipboard_empty))
            return
        }
        // setText fires the TextWatcher, which clears the old message. The cursor then goes to the
        // end and the field takes focus.
        b.keyInput.setText(text)
        b.keyInput.setSelection(text.length)
        b.keyInput.requestFocus()
    }

    /** Отправить ключ. Офлайн → ждём сеть (loginWhenOnline); rate-limit → ничего; иначе запрос. */
    private fun submit() {
        val b = binding ?: return
        // Ignored while a request is in flight or the countdown runs; the button is also shown
        // inactive during the countdown.
        if (checking || rateLeft > 0) return
        val key = b.keyInput.text?.toString()?.trim().orEmpty()
        // Offline with an empty key does not arm loginWhenOnline, so nothing is sent on reconnect.
        // Online, an empty key is still sent, and signIn may answer with Empty.
        if (offline) {
            if (key.isNotEmpty()) loginWhenOnline = true
            return
        }
        hideKeyboard()
        // checking is set and render() runs before the launch, so the progress spinner and the
        // disabled field appear at once.
        checking = true
        msg = null
        render()
        // Launched in the view lifecycle scope. If the view is destroyed first, the coroutine is
        // cancelled, handle() never runs, and onDestroyView clears checking.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = viewModel.signIn(key)
            checking = false
            handle(result)
        }
    }

    /**
     * The final render() covers results that only change fields, such as Offline. It also removes
     * the progress state, because checking was cleared before this call.
     */
    private fun handle(result: LoginResult) {
        when (result) {
            is LoginResult.Success -> showSuccess(result.user, result.slots, expired = false)
            is LoginResult.Expired -> showSuccess(result.user, null, expired = true)
            is LoginResult.DeviceLimit -> showSheet(LoginIssueSheet.limit(result.slots))
            LoginResult.Empty -> setMsg(Msg.EMPTY)
            LoginResult.Format -> setMsg(Msg.FORMAT)
            LoginResult.NotFound -> setMsg(Msg.NOT_FOUND)
            is LoginResult.Rate -> startRate(result.seconds)
            LoginResult.Offline -> {     // сеть пропала в момент запроса — ждём восстановления
                offline = true
                loginWhenOnline = true
            }
            is LoginResult.Server ->
                showSheet(LoginIssueSheet.server(result.code, timeNow()))

            LoginResult.Outdated ->
                showSheet(LoginIssueSheet.outdated())
        }
        render()
    }

    /**
     * Renders before shaking, so the red message and stroke are visible while the field moves.
     * EMPTY uses the warn tone and does not shake.
     */
    private fun setMsg(m: Msg) {
        msg = m
        render()
        if (m.tone == R.color.login_error) shake()
    }

    /** Rate-limit: блокируем кнопку обратным отсчётом, по нулю — кнопка вновь «Войти». */
    private fun startRate(seconds: Int) {
        // Cancelling the previous job keeps two loops from decrementing the same counter. For
        // example, a new Rate(75) during an old countdown restarts at 75 and shows "1:15".
        rateJob?.cancel()
        rateLeft = seconds
        msg = Msg.RATE
        rateJob = viewLifecycleOwner.lifecycleScope.launch {
            // Renders before each delay, so the full value is shown first. A value of 0 or less
            // skips the loop and clears the message at once.
            while (rateLeft > 0) {
                render()
                delay(1000)
                rateLeft--
            }
            // Typing never replaces RATE, so normally it is still set here and gets cleared, which
            // puts the button back to "Войти".
            if (msg == Msg.RATE) msg = null
            render()
        }
    }

    // region Sheet-ошибки

    private fun showSheet(sheet: LoginIssueSheet) {
        // childFragmentManager needs an attached fragment; when not attached, the sheet is
        // silently dropped. All sheets share the one tag.
        if (!isAdded) return
        sheet.show(childFragmentManager, "login_issue_sheet")
    }

    /** Основная кнопка sheet'а: SERVER — повтор входа, OUTDATED — обновление, LIMIT — [MainViewModel.commitPendingLogin]. */
    override fun onIssuePrimary(kind: LoginIssueSheet.Kind) {
        // For LIMIT the user returned by commitPendingLogin goes to the success screen. With null
        // slots and placeFreed set, the devices row stays hidden. SERVER retries with the field's
        // current text under submit()'s usual guards, and any other kind does nothing.
        when (kind) {
            LoginIssueSheet.Kind.LIMIT ->
                showSuccess(viewModel.commitPendingLogin(), null, expired = false, placeFreed = true)

            LoginIssueSheet.Kind.SERVER -> submit()

            LoginIssueSheet.Kind.OUTDATED ->
                UpdateSheet.newInstance().show(childFragmentManager, "update_sheet")

            else -> Unit
        }
    }

    /** Sheet закрыт — для LIMIT отменяем отложенный вход. */
    override fun onIssueDismissed(kind: LoginIssueSheet.Kind) {
        // Any other kind's dismissal has no effect here.
        if (kind == LoginIssueSheet.Kind.LIMIT) viewModel.cancelPendingLogin()
    }

    /**
     * Local wall-clock time in the device locale, shown on the server-error sheet.
     */
    private fun timeNow() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    // endregion

    // region Успех

    /**
     * Экран «Вы вошли в аккаунт» (или «подписка истекла»). При активной подписке после
     * анимации полосы — автоматический переход в приложение.
     */
    private fun showSuccess(
        user: UserDto?,
        slots: HwidSlotsDto?,
        expired: Boolean,
        placeFreed: Boolean = false,
    ) {
        // Called for Success, Expired and a confirmed LIMIT. The overlay is built over the login
        // form, which is left as it is underneath.
        val b = binding ?: return
        val ctx = requireContext()
        hideKeyboard()
        val accent = ContextCompat.getColor(ctx, if (expired) R.color.login_warn else R.color.login_ok)

        b.successBadge.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(accent)
            setStroke(dp(4), ContextCompat.getColor(ctx, R.color.color_background))
        }
        b.successBadgeIcon.setImageResource(
            if (expired) R.drawable.ic_sym_priority_high else R.drawable.ic_sym_check,
        )

        // null when AccountFormat cannot produce a date; that selects the no-date texts below.
        val date = AccountFormat.expiryDate(user?.expiryDate)
        b.successText.text = when {
            !expired -> getString(R.string.login_success_device, LoginDevice.name(ctx))
            date != null -> getString(R.string.login_expired_text, date)
            else -> getString(R.string.login_expired_text_nodate)
        }

        // Slots take priority when their limit is positive; the count is the listed devices plus
        // one if this device isn't registered yet, capped at the limit. For example, limit 3 with
        // 3 devices and an unregistered device gives 4, capped to "3/3". A null list counts as 0.
        // User counts are used only without such slots and without placeFreed; otherwise the row
        // and divider are hidden.
        val devices = slots?.takeIf { it.limit > 0 }
            ?.let { ((it.devices ?: emptyList()).size + if (it.thisDeviceRegistered) 0 else 1).coerceAtMost(it.limit) to it.limit }
            ?: user?.takeIf { !placeFreed && it.deviceLimit > 0 }
                ?.let { it.deviceCount to it.deviceLimit }
        b.successDevicesRow.visibility = if (devices != null) View.VISIBLE else View.GONE
        b.successDivider.visibility = if (devices != null) View.VISIBLE else View.GONE
        devices?.let { (count, limit) ->
            b.successDevices.text = getString(R.string.login_devices_count, count, limit)
        }

        // «Подписка до»: активна — onSurface, истекла — accent; без даты — «—».
        b.successSub.text = when {
            // Expired beats the date check, so an expired account never shows "—".
            expired -> getString(R.string.login_sub_ended)
            date == null -> "—"
            else -> getString(R.string.login_sub_until, date)
        }
        b.successSub.setTextColor(
            if (expired) accent else ContextCompat.getColor(ctx, R.color.color_on_surface),
        )

        // Active accounts show the auto-continue bar; expired ones show the renew and home buttons
        // instead.
        b.successAuto.visibility = if (!expired) View.VISIBLE else View.GONE
        b.successExpired.visibility = if (expired) View.VISIBLE else View.GONE

        // Экран успеха проявляется, медальон «выпрыгивает».
        b.successScreen.alpha = 0f
        b.successScreen.visibility = View.VISIBLE
        b.successScreen.animate().alpha(1f).setDuration(350).start()

        b.successBadge.scaleX = 0.6f
        b.successBadge.scaleY = 0.6f
        b.successBadge.alpha = 0f
        b.successBadge.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setStartDelay(150).setDuration(450)
            .setInterpolator(OvershootInterpolator(1.6f))
            .start()

        // An expired account never leaves automatically; the user must choose renew or home, and
        // both end in enterApp().
        if (expired) {
            b.successRenew.setOnClickListener { it.performLightClick(); renew() }
            b.successHome.setOnClickListener { it.performLightClick(); viewModel.enterApp() }
        } else {
            // Авто-переход: полоса 2.4 с → enterApp() на финише.
            b.successFill.pivotX = 0f
            b.successFill.scaleX = 0f
            b.successFill.animate()
                .scaleX(1f).setDuration(2400)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction { if (isAdded) viewModel.enterApp() }
                .start()
        }
    }

    private fun renew() {
        val activity = requireActivity()
        // The payment sheet goes on the activity's manager, not this fragment's, and the tag check
        // keeps a second copy from opening. enterApp() follows in both branches.
        if (Store.paymentsAllowed(activity)) {
            val fm = activity.supportFragmentManager
            if (fm.findFragmentByTag("payment_sheet") == null) {
                PaymentSheet.newInstance(PaymentSheet.Mode.AUTO).show(fm, "payment_sheet")
            }
        } else {
            openBot()   // оплата в приложении недоступна — продление через бота
        }
        viewModel.enterApp()
    }

    // endregion

    // region network

    /** Следим за сетью ТОЛЬКО пока фрагмент на экране, не фоне. */
    private fun watchNetwork() {
        // Without a ConnectivityManager nothing is watched and offline keeps its last value.
        val cm = requireContext().getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // These callbacks do not run on the main thread, so UI work is posted to the view. Any
            // capability change that has INTERNET counts as back online.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    post { setOffline(false) }
                }
            }

            override fun onLost(network: Network) {
                // Losing one network is not treated as offline until hasNetwork() also says there
                // is none, since another network may still be up.
                post { setOffline(!viewModel.hasNetwork()) }
            }
        }
        // If registration throws, the callback is not stored, and the initial state is still taken
        // from hasNetwork().
        if (runCatching { cm.registerDefaultNetworkCallback(cb) }.isSuccess) networkCallback = cb
        setOffline(!viewModel.hasNetwork())  // стартовое состояние
    }

    private fun post(block: () -> Unit) {
        // No view means the update is dropped. Binding is checked again when the post runs,
        // because the view may be destroyed in between.
        val v = view ?: return
        v.post { if (binding != null) block() }
    }

    /** Обновляет офлайн-состояние экрана. По возврату сети — авто-логин, если ждал. */
    fun setOffline(value: Boolean) {
        // An unchanged value still renders, which refreshes the banner after the start-up check.
        if (offline == value) {
            render()
            return
        }
        offline = value
        render()
        // loginWhenOnline is consumed even when the key is blank. submit() still applies its
        // checking and rate-limit guards.
        if (!value && loginWhenOnline) {
            loginWhenOnline = false
            val key = binding?.keyInput?.text?.toString()?.trim().orEmpty()
            if (key.isNotBlank()) submit()
        }
    }

    /**
     * Draws everything from fields alone, so it is safe to call after any change; drawables are
     * rebuilt on each call.
     */
    private fun render() {
        val b = binding ?: return
        val ctx = requireContext()
        val key = b.keyInput.text?.toString().orEmpty()
        val tone = msg?.let { ContextCompat.getColor(ctx, it.tone) }

        // Иконка есть ТОЛЬКО у сообщений и красится в их цвет; без сообщения — лейбл «Ключ доступа».
        b.msgIcon.visibility = if (msg != null) View.VISIBLE else View.GONE
        when {
            // tone is non-null exactly when msg is, so the else branch is the no-message case.
            msg != null && tone != null -> {
                b.msgIcon.setImageResource(msg!!.icon)
                b.msgIcon.imageTintList = ColorStateList.valueOf(tone)
                b.msgText.setText(msg!!.text)
                b.msgText.setTextColor(tone)
            }
            else -> {
                b.msgText.setText(R.string.login_label_key)
                b.msgText.setTextColor(ContextCompat.getColor(ctx, R.color.color_icon))
            }
        }
        b.msgLink.visibility = if (msg?.link == true) View.VISIBLE else View.GONE

        // Рамка поля — цвет сообщения, иначе подсветка фокуса, иначе прозрачная; фон — color_surface.
        val primary = ContextCompat.getColor(ctx, R.color.color_primary)
        val strokeColor = when {
            tone != null -> ColorUtils.setAlphaComponent(tone, 191)   // ~75%
            focused -> ColorUtils.setAlphaComponent(primary, 140)
            else -> Color.TRANSPARENT
        }
        b.keyBox.background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(ctx, R.color.color_surface))
            cornerRadius = dp(18).toFloat()
            // The stroke is 1.5dp truncated to whole pixels; for example, density 2.75 gives
            // 4.125, so 4px.
            setStroke((resources.displayMetrics.density * 1.5f).toInt(), strokeColor)
        }
        // Tint priority: the message tone, then primary when text is present, else the muted label
        // colour.
        b.keyIcon.imageTintList = ColorStateList.valueOf(
            tone ?: if (key.isNotEmpty()) primary
            else ContextCompat.getColor(ctx, R.color.color_muted_label),
        )

        b.keyInput.isEnabled = !checking
        // Hint text keeps normal spacing and the regular font; an entered key gets wider spacing
        // and the medium weight.
        b.keyInput.letterSpacing = if (key.isEmpty()) 0f else 0.06f
        b.keyInput.typeface = ResourcesCompat.getFont(
            ctx,
            if (key.isEmpty()) R.font.instrument_sans_regular else R.font.instrument_sans_medium,
        )

        b.pasteButton.visibility = if (key.isEmpty()) View.VISIBLE else View.GONE
        // ✕ — только когда есть что очистить и проверка не идёт.
        b.clearButton.visibility = if (key.isNotEmpty() && !checking) View.VISIBLE else View.GONE

        // Кнопка «Войти» активна, если нет rate-limit'а и есть сеть.
        val active = rateLeft <= 0 && !offline
        if (active) {
            b.loginButton.background = ContextCompat.getDrawable(ctx, R.drawable.bg_login_button)
            b.loginButtonText.setTextColor(ContextCompat.getColor(ctx, R.color.color_on_primary))
        } else {
            b.loginButton.background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(ctx, R.color.color_border_subtle))
                cornerRadius = dp(18).toFloat()
            }
            b.loginButtonText.setTextColor(ContextCompat.getColor(ctx, R.color.color_muted_label))
        }
        b.loginProgress.visibility = if (checking) View.VISIBLE else View.GONE
        b.loginButtonText.text = when {
            checking -> getString(R.string.login_checking)
            // The countdown is shown as minutes:seconds; for example, 75 gives "1:15" and 5 gives
            // "0:05".
            rateLeft > 0 -> getString(R.string.login_retry_in, "%d:%02d".format(rateLeft / 60, rateLeft % 60))
            offline -> getString(R.string.login_no_network_button)
            else -> getString(R.string.login_button)
        }

        // Called on every render; renderBanner returns early when the banner is already in the
        // requested state.
        renderBanner(offline)
    }

    /** Офлайн-баннер: медальон (warn@14%) и пульсирующая точка цвета warn; показ/скрытие с анимацией. */
    private fun renderBanner(show: Boolean) {
        val b = binding ?: return
        // A banner that is fading out still has alpha above 0, so it counts as visible. A show
        // request during the fade-out therefore returns here; the end action below handles it.
        val visible = b.offlineBanner.visibility == View.VISIBLE && b.offlineBanner.alpha > 0f
        if (show == visible) return
        val ctx = requireContext()
        if (show) {
            val warn = ContextCompat.getColor(ctx, R.color.login_warn)
            b.offlineIconTile.background = GradientDrawable().apply {
                setColor(ColorUtils.setAlphaComponent(warn, 35))   // warn@14%
                cornerRadius = dp(14).toFloat()
            }
            b.offlineDot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(warn)
            }
            b.offlineBanner.animate().cancel()
            b.offlineBanner.visibility = View.VISIBLE
            b.offlineBanner.alpha = 0f
            b.offlineBanner.translationY = -dp(16).toFloat()
            b.offlineBanner.animate()
                .alpha(1f).translationY(0f).setDuration(420)
                .setInterpolator(PathInterpolator(0.22f, 1f, 0.36f, 1f))
                .start()
            // Пульс точки (opacity 0.35↔1, 800 мс).
            pulse?.cancel()
            // Any earlier pulse is cancelled first, so only one infinite animator drives the dot.
            pulse = ObjectAnimator.ofFloat(b.offlineDot, View.ALPHA, 0.35f, 1f).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        } else {
            pulse?.cancel()
            // If the network dropped again during the fade-out, the end action's render() finds
            // alpha 0 and shows the banner afresh, restarting the pulse that was cancelled here.
            b.offlineBanner.animate()
                .alpha(0f).translationY(-dp(16).toFloat()).setDuration(250)
                .withEndAction { if (offline) render() else binding?.offlineBanner?.visibility = View.GONE }
                .start()
        }
    }

    /** Лёгкое покачивание поля при ошибке. */
    private fun shake() {
        // Offsets are in dp scaled by density and damp toward 0, so the field ends where it
        // started.
        val b = binding ?: return
        val density = resources.displayMetrics.density
        ObjectAnimator.ofFloat(
            b.keyBox, View.TRANSLATION_X,
            0f, -6 * density, 5 * density, -3 * density, 2 * density, 0f,
        ).apply {
            duration = 400
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun hideKeyboard() {
        val b = binding ?: return
        // Clearing focus triggers the focus listener, which sets focused to false and re-renders
        // without the highlight.
        b.keyInput.clearFocus()
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(b.keyInput.windowToken, 0)
    }

    private fun openBot() {
        // runCatching swallows failures, for example no app able to open the URL, so the tap then
        // does nothing.
        runCatching {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(RemoteConfig.current.botUrl),
                ),
            )
        }
    }

    // endregion

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Each start registers a fresh callback and re-reads the network state.
     */
    override fun onStart() {
        super.onStart()
        // Сеть отслеживаем ТОЛЬКО пока экран входа на переднем плане.
        watchNetwork()
    }

    override fun onStop() {
        super.onStop()
        // Unregister failures are ignored; the reference is dropped either way, so the next
        // onStart starts clean.
        networkCallback?.let {
            runCatching {
                requireContext().getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the job stops; rateLeft keeps its value so the next view resumes the countdown.
        // binding is cleared last.
        rateJob?.cancel()
        checking = false
        pulse?.cancel()
        binding = null
    }
}

/*
 * Runs a TV sign-in flow in which a phone scans a QR code. A coroutine requests a session and
 * shows its link as a QR. It then polls the server until a token arrives, the code times out or
 * the network is lost. All visible state depends on the single stage field, and every change goes
 * through setStage, which calls render to set visibility, texts, blur and buttons and then moves
 * focus. The layout is built once in init and afterwards only toggled; attach starts the flow and
 * onDetached cancels the polling job and the status pulse.
 */
package com.zenvifen.vpn.ui.tv

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.ui.widget.FoxSpinner
import com.zenvifen.vpn.utils.AccountFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Экран QR-входа в две колонки: слева текст, шаги и статус, справа QR.
 *
 * Без сети или после 5 неудачных подряд опросов без сети экран уходит в офлайн.
 * Код живёт [SESSION_TTL_S] секунд, после чего экран переходит в «Просрочен».
 */
class TvLoginScreen(host: TvActivity) : TvScreen(host) {

    /**
     * Only WAITING makes the QR focusable and expandable. SUCCESS hides the form and shows the
     * success block. LOADING and WAITING share the steps, the help button and the same hints.
     */
    private enum class Stage { LOADING, WAITING, SCANNED, EXPIRED, OFFLINE, SUCCESS }

    private val ctx = host

    override val view: View = host.tvSafeArea()

    /**
     * Read by render, hints, requestInitialFocus and the QR click and focus listeners; change it
     * only through setStage so the views stay in step with it.
     */
    private var stage = Stage.LOADING
    /**
     * The running login coroutine; start cancels the old one before launching a new one, so only
     * one loop polls at a time.
     */
    private var job: Job? = null
    private var pulse: ObjectAnimator? = null
    /**
     * Null until a session is obtained; openFullQr does nothing while it is null.
     */
    private var link: String? = null
    /**
     * Wall-clock milliseconds at which the code expires, compared with System.currentTimeMillis in
     * the loop and in updateTimer.
     */
    private var deadline: Long = 0
    /**
     * Also drives the minute count in the expired text, so it is set before EXPIRED can be
     * rendered.
     */
    private var ttlSeconds = SESSION_TTL_S

    // — левая форма —
    private val title = host.tvText("", 68, Tv.Font.SORA_600, Tv.TEXT, -0.03f, 1.05f, false, false)
    private val text = host.tvText("", 30, Tv.Font.INST_400, Tv.TEXT_2, lineHeight = 1.45f)
    private val steps = host.vbox(gap = 28)
    private val status = host.hbox(gap = 16)
    private val statusDot = View(host).apply { background = circle(Tv.ONLINE) }
    private val statusSpinner = FoxSpinner(host)
    private val statusText = host.tvText("", 28, Tv.Font.INST_400, Tv.TEXT_3)
    private val noAccount = host.tvText(
        str(R.string.tv_login_no_account), 24, Tv.Font.INST_400, Tv.TEXT_4, lineHeight = 1.45f,
    )

    // — QR —
    private val qrBox = FrameLayout(host)
    private val qrPlate = TvQrPlate(host, TvQr.LOGIN)
    private val qrOverlay = host.vbox(gap = 18, gravity = Gravity.CENTER)
    private val qrOverlayIcon = FrameLayout(host).apply { background = circle(Tv.SURFACE_LIGHT) }
    private val qrOverlayText = host.tvText("", 28, Tv.Font.INST_500, Tv.TEXT)

    /** Значок раскрытия QR — виден, когда QR под фокусом. */
    private val qrBadge = FrameLayout(host).apply {
        background = circle(Tv.TEXT)
        elevation = ctx.uf(12f)
        addView(
            host.tvIcon(R.drawable.ic_sym_open_in_full, 34, Tv.BG),
            FrameLayout.LayoutParams(ctx.u(34), ctx.u(34), Gravity.CENTER),
        )
        // Starts hidden; the focus callback and render show it only while the QR has focus in
        // WAITING.
        visibility = View.GONE
    }

    /** Заглушка вместо QR, когда нет сети. */
    private val offline = host.vbox(gap = 24, gravity = Gravity.CENTER)
    private val divider = View(host).apply { setBackgroundColor(Tv.BORDER_SUBTLE) }
    private val hint = host.tvText("", 26, Tv.Font.INST_400, Tv.TEXT_3)
    private val timer = host.tvText("", 24, Tv.Font.INST_400, Tv.TEXT_4, mono = true)
    private val buttons = host.hbox(gap = 16)

    /**
     * Holds the text column and the QR card side by side; render hides it in SUCCESS.
     */
    private val form = host.hbox(gap = 110).apply { setPadding(ctx.u(40), 0, ctx.u(40), 0) }

    // — «Вход выполнен» —
    private val success = host.vbox(gravity = Gravity.CENTER_HORIZONTAL)
    private val successTitle = host.tvText("", 64, Tv.Font.SORA_600, Tv.TEXT, -0.02f, 1.05f)
    private val successText = host.tvText("", 30, Tv.Font.INST_400, Tv.TEXT_2)
    private val successBar = View(host)

    // — полноэкранный QR поверх страницы —
    private var qrFull: TvQrFull? = null
    private var qrFullTimer: TextView? = null

    /** Рамка фокуса QR. */
    private var qrFocus: TvFocusDrawable? = null

    /**
     * Builds the whole tree once: the brand on top, then a centre frame that stacks the form and
     * the success block, of which render shows only one.
     */
    init {
        val left = host.vbox()
        left.addView(host.tvBrand(), lp(WRAP, ctx.u(72)))
        val stack = host.vbox()
        stack.addView(title, lp(MATCH, WRAP))
        stack.addView(text, lp(ctx.u(720), WRAP).apply { topMargin = ctx.u(28) })
        // Each step row is a numbered circle plus a text that takes the remaining width through
        // weight 1.
        for ((n, t) in listOf(1 to R.string.tv_login_step_1, 2 to R.string.tv_login_step_2, 3 to R.string.tv_login_step_3)) {
            val row = ctx.hbox(gap = 24).apply {
                addView(
                    ctx.tvText(n.toString(), 26, Tv.Font.SORA_600, Tv.TEXT)
                        .apply {
                            gravity = Gravity.CENTER
                            background = circle(Tv.BORDER_SUBTLE)
                        },
                    lp(ctx.u(56), ctx.u(56)),
                )
                addView(
                    ctx.tvText(str(t), 30, Tv.Font.INST_400, Tv.TEXT_2, lineHeight = 1.3f),
                    lp(0, WRAP, 1f),
                )
            }
            steps.addView(row, lp(MATCH, WRAP))
        }
        stack.addView(steps, lp(MATCH, WRAP).apply { topMargin = ctx.u(48) })
        statusSpinner.color = Tv.TEXT_2
        statusSpinner.trackColor = Tv.SURFACE_LIGHT
        statusSpinner.strokeWidthDp = 1.5f
        status.addView(statusDot, lp(ctx.u(14), ctx.u(14)))
        status.addView(statusSpinner, lp(ctx.u(26), ctx.u(26)))
        status.addView(statusText, lp(0, WRAP, 1f))
        stack.addView(status, lp(MATCH, WRAP).apply { topMargin = ctx.u(56) })
        stack.addView(noAccount, lp(ctx.u(720), WRAP).apply { topMargin = ctx.u(22) })
        form.addView(stack, lp(0, WRAP, 1f))

        val right = ctx.vbox(gravity = Gravity.CENTER_HORIZONTAL)
        right.background = roundRect(Tv.SURFACE, ctx.uf(32f))
        right.setPadding(ctx.u(40), ctx.u(40), ctx.u(40), ctx.u(40))
        // Бейдж стоит на срезе плитки — выходит за её границу наружу.
        qrBox.clipChildren = false
        qrBox.addView(qrPlate, FrameLayout.LayoutParams(WRAP, WRAP))
        qrOverlay.addView(qrOverlayIcon, lp(ctx.u(112), ctx.u(112)))
        qrOverlay.addView(qrOverlayText, lp())
        // The overlay is centred over the plate at 364 units square, the same height the offline
        // placeholder gets below.
        qrBox.addView(qrOverlay, FrameLayout.LayoutParams(ctx.u(364), ctx.u(364), Gravity.CENTER))
        qrBox.addView(
            qrBadge,
            FrameLayout.LayoutParams(ctx.u(64), ctx.u(64), Gravity.BOTTOM or Gravity.END)
                .apply { setMargins(0, 0, -ctx.u(18), -ctx.u(18)) },
        )
        // The callback shows the expand badge only in WAITING and refreshes hints, because the OK
        // hint depends on whether the QR has focus.
        qrFocus = TvFocus.bind(qrBox, 28, ringOffsetPx = 6) { focused ->
            qrBadge.visibility = if (focused && stage == Stage.WAITING) VISIBLE else GONE
            host.refreshHints()
        }.apply { ringOnly = true }
        // Clicks in other stages are ignored even if focus still sits on the box.
        qrBox.setOnClickListener { if (stage == Stage.WAITING) openFullQr() }
        right.addView(qrBox, lp(WRAP, WRAP))

        offline.addView(
            FrameLayout(ctx).apply {
                background = circle(Tv.BORDER_SUBTLE)
                addView(
                    ctx.tvIcon(R.drawable.ic_sym_wifi_off, 84, Tv.DANGER),
                    FrameLayout.LayoutParams(ctx.u(84), ctx.u(84), Gravity.CENTER),
                )
            },
            lp(ctx.u(160), ctx.u(160)),
        )
        offline.addView(
            ctx.tvText(str(R.string.tv_login_offline_overlay), 28, Tv.Font.INST_500, Tv.TEXT_2),
            lp(),
        )
        // Takes the QR's place in OFFLINE, since render hides qrBox in that stage.
        right.addView(offline, lp(MATCH, ctx.u(364)))

        right.addView(divider, lp(MATCH, ctx.u(2)).apply { topMargin = ctx.u(32); bottomMargin = ctx.u(26) })
        hint.gravity = Gravity.CENTER
        right.addView(hint, lp(MATCH, WRAP))
        right.addView(timer, lp().apply { topMargin = ctx.u(18) })
        right.addView(buttons, lp(MATCH, WRAP).apply { topMargin = ctx.u(40) })
        form.addView(right, lp(ctx.u(620), WRAP))

        // — «Вход выполнен» —
        success.addView(
            FrameLayout(ctx).apply {
                background = roundRect(Color.TRANSPARENT, ctx.uf(84f), Tv.SUCCESS, ctx.u(4))
                    .apply { setShape(GradientDrawable.OVAL) }
                addView(
                    ctx.tvIcon(R.drawable.ic_sym_check, 100, Tv.SUCCESS),
                    FrameLayout.LayoutParams(ctx.u(100), ctx.u(100), Gravity.CENTER),
                )
            },
            lp(ctx.u(168), ctx.u(168)),
        )
        success.addView(successTitle, lp().apply { topMargin = ctx.u(48) })
        success.addView(successText, lp().apply { topMargin = ctx.u(16) })
        success.addView(
            FrameLayout(ctx).apply {
                background = roundRect(Tv.BORDER_SUBTLE, ctx.uf(4f))
                // The bar starts at width 0 inside a 320-unit track, and finishLogin animates it
                // up to the full width.
                successBar.background = roundRect(Tv.TEXT, ctx.uf(4f))
                addView(successBar, FrameLayout.LayoutParams(0, MATCH))
            },
            lp(ctx.u(320), ctx.u(8)).apply { topMargin = ctx.u(56) },
        )
        success.addView(
            ctx.tvText(str(R.string.tv_login_opening), 24, Tv.Font.INST_400, Tv.TEXT_4),
            lp().apply { topMargin = ctx.u(18) },
        )

        val center = FrameLayout(ctx).apply { clipChildren = false }
        center.addView(form, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER_VERTICAL))
        center.addView(success, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        left.addView(center, lp(MATCH, 0, 1f))
        (view as FrameLayout).addView(left, FrameLayout.LayoutParams(MATCH, MATCH))

        // The first render runs in LOADING: steps and spinner show, the QR is dimmed, and the New
        // code and Help buttons appear.
        render()
    }

    override fun attach() {
        // Each attach requests a fresh session rather than resuming an earlier one.
        start()
    }

    override fun onDetached() {
        job?.cancel()
        pulse?.cancel()
    }

    // — двигатель входа —

    private fun start(@StringRes toast: Int? = null) {
        // Cancel first, so a previous loop cannot call setStage after the new LOADING state is
        // set.
        job?.cancel()
        // Новый код — заново грузимся.
        stage = Stage.LOADING
        // Clearing the link stops openFullQr from showing the old code while loading.
        link = null
        render()
        toast?.let { host.toast(str(it), TvToastKind.OK) }
        job = scope.launch {
            val api = host.vm.apiService
            if (!host.vm.hasNetwork()) {
                setStage(Stage.OFFLINE)
                return@launch
            }
            // Any failure to get a session lands in OFFLINE, whatever the network check says, so
            // Retry is the way out.
            val session = api.requestQrAuth().getOrElse {
                if (!host.vm.hasNetwork()) { setStage(Stage.OFFLINE); return@launch }
                setStage(Stage.OFFLINE); return@launch
            }
            // The session goes into the start query parameter of the configured bot URL as
            // auth_<session>. If that URL does not parse, a fixed bot address with the same
            // parameter is used.
            link = (RemoteConfig.current.botUrl.toHttpUrlOrNull()
                ?.newBuilder()?.setQueryParameter("start", "auth_$session")
                ?.build()?.toString()
                ?: "https://t.me/sample_login_bot?start=auth_$session")
            ttlSeconds = SESSION_TTL_S
            // With the 300 s TTL the deadline is now plus 300000 ms.
            deadline = System.currentTimeMillis() + ttlSeconds * 1000
            // The plate gets its content before WAITING unveils it.
            qrPlate.setText(link!!)
            setStage(Stage.WAITING)

            // Counts failed polls; a successful poll that has no token resets it.
            var netStrikes = 0
            while (isActive) {
                // Checked at the top of each pass, so expiry is noticed within about 2 s.
                if (System.currentTimeMillis() >= deadline) {
                    setStage(Stage.EXPIRED)
                    return@launch
                }
                updateTimer()
                // Each pass checks the deadline, updates the timer, polls, waits 1 s, updates the
                // timer again and waits 1 s more. The server is therefore polled about every 2 s
                // plus the request time.
                val result = api.pollQrAuth(session)
                when {
                    // A non-null value is the token; a successful null result means the code is
                    // not confirmed yet and falls through to the else branch.
                    result.getOrNull() != null -> {
                        finishLogin(result.getOrThrow()!!)
                        return@launch
                    }
                    result.isFailure -> {
                        // Сервер сообщает, что сессия истекла.
                        if (result.exceptionOrNull()?.message?.contains("истекла") == true) {
                            // Only a failure whose message contains that word ends the session
                            // here; other failures count as strikes.
                            setStage(Stage.EXPIRED)
                            return@launch
                        }
                        netStrikes++
                        if (netStrikes >= 5 && !host.vm.hasNetwork()) {
                            // Five strikes alone are not enough; the device must also report no
                            // network, otherwise polling continues.
                            setStage(Stage.OFFLINE)
                            return@launch
                        }
                    }
                    else -> netStrikes = 0
                }
                // Опрос сервера раз в 2 с, отсчёт — раз в секунду.
                delay(1000); updateTimer(); delay(1000)
            }
        }
    }

    /**
     * Runs inside the login coroutine once a token arrives. Setting SUCCESS first hides the form
     * and closes any full-screen QR. If login fails, it shows a toast and calls start, which
     * cancels this job and launches a new one, and the return ends this path. Otherwise it enters
     * the app, forces an account refresh, waits up to about 1 s (10 × 100 ms) so the success text
     * can use the account, fills the bar in 2.4 s and after 2.6 s switches to home.
     */
    private suspend fun finishLogin(token: String) {
        setStage(Stage.SUCCESS)
        host.vm.login(token).onFailure {
            host.toast(it.message ?: str(R.string.login_failed), TvToastKind.INFO)
            start()
            return
        }
        host.vm.enterApp()
        host.vm.refreshAccount(force = true)
        // Delays only while the account is still null, so once it loads the remaining iterations
        // finish at once.
        repeat(10) { if (host.vm.account.value == null) delay(100) }
        renderSuccess()
        // Полоса заполняется за 2,4 с, затем переход на главный экран.
        ValueAnimator.ofInt(0, ctx.u(320)).apply {
            duration = 2400; interpolator = LinearInterpolator()
            addUpdateListener {
                successBar.layoutParams = successBar.layoutParams.apply { width = it.animatedValue as Int }
            }
        }.start()
        // 200 ms longer than the bar animation, so the bar is seen full before the switch.
        delay(2600)
        host.showHome()
        host.toast(str(R.string.tv_toast_logged_in), TvToastKind.OK)
    }

    /**
     * Leaving WAITING closes the full-screen QR, whose close callback clears qrFull and
     * qrFullTimer. Focus then moves to the default target of the new stage.
     */
    private fun setStage(s: Stage) {
        stage = s
        if (s != Stage.WAITING) qrFull?.let { host.closeModal(it) }
        render()
        requestInitialFocus(null)
    }

    /**
     * Writes the remaining time to the page timer and, if it is open, to the full-screen timer.
     * Example: 125400 ms left gives 125 s, shown as 2:05 in the normal colour. 59 s shows 0:59 in
     * the warning colour, and past the deadline it clamps to 0:00.
     */
    private fun updateTimer() {
        val left = ((deadline - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        val value = String.format("%d:%02d", left / 60, left % 60)
        val line = str(R.string.tv_login_code_left, value)
        // Последняя минута подсвечивается предупреждением.
        val color = if (left < 60) Tv.WARNING else Tv.TEXT_4
        timer.text = line; timer.setTextColor(color)
        qrFullTimer?.let { it.text = line; it.setTextColor(color) }
    }

    // — рендер стадий —

    private fun render() {
        // Despite its name, left means the code is loading or waiting to be scanned; it gates the
        // steps, the no-account note and part of the status row.
        val left = stage == Stage.WAITING || stage == Stage.LOADING
        form.visibility = if (stage == Stage.SUCCESS) GONE else VISIBLE
        success.visibility = if (stage == Stage.SUCCESS) VISIBLE else GONE

        title.text = str(
            when (stage) {
                Stage.SCANNED -> R.string.tv_login_scanned_title
                Stage.EXPIRED -> R.string.tv_login_expired_title
                Stage.OFFLINE -> R.string.tv_login_offline_title
                else -> R.string.tv_login_title
            },
        )
        text.text = when (stage) {
            Stage.SCANNED -> str(R.string.tv_login_scanned_text, deviceName())
            // ttlSeconds / 60 minutes, e.g. 300 s gives 5, used both to pick the plural form and
            // as the number shown.
            Stage.EXPIRED -> str(R.string.tv_login_expired_text, ctx.resources.getQuantityString(R.plurals.tv_minutes, ttlSeconds / 60, ttlSeconds / 60))
            Stage.OFFLINE -> str(R.string.tv_login_offline_text)
            else -> ""
        }
        // The default stages have empty body text, so the view collapses instead of leaving a gap.
        text.visibility = if (text.text.isNotEmpty()) VISIBLE else GONE

        // Шаги и «Нет аккаунта» видны, пока код грузится или ждёт сканирования.
        steps.visibility = if (left) VISIBLE else GONE
        noAccount.visibility = if (left) VISIBLE else GONE
        // In LOADING the spinner shows with the loading text, in WAITING the pulsing dot with the
        // waiting text, in SCANNED the spinner with the scanned text.
        status.visibility = if (left || stage == Stage.SCANNED) VISIBLE else GONE
        statusDot.visibility = if (stage == Stage.WAITING) VISIBLE else GONE
        statusSpinner.visibility = if (stage == Stage.SCANNED || stage == Stage.LOADING) VISIBLE else GONE
        statusText.text = str(
            when (stage) {
                Stage.SCANNED -> R.string.tv_login_scanned_status
                Stage.LOADING -> R.string.tv_login_status_loading
                else -> R.string.tv_login_status_waiting
            },
        )
        statusText.setTextColor(if (stage == Stage.SCANNED) Tv.TEXT_2 else Tv.TEXT_3)

        // Точка статуса мигает через alpha.
        pulse?.cancel()
        // The previous pulse is cancelled on every render, so only WAITING leaves a running
        // animation and repeated renders do not stack animators.
        if (stage == Stage.WAITING) {
            pulse = ObjectAnimator.ofFloat(statusDot, View.ALPHA, 0.35f, 1f).apply {
                duration = 700; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
                start()
            }
        }

        // QR and offline placeholder swap; exactly one of them is visible.
        qrBox.visibility = if (stage == Stage.OFFLINE) GONE else VISIBLE
        offline.visibility = if (stage == Stage.OFFLINE) VISIBLE else GONE

        // При загрузке, «Отсканирован» и «Просрочен» QR приглушается,
        // в двух последних стадиях ещё и размывается.
        val veiled = stage == Stage.SCANNED || stage == Stage.EXPIRED || stage == Stage.LOADING
        // Alpha fades over 400 ms. LOADING is only dimmed, because its blur radius below stays 0.
        qrPlate.animate().alpha(if (veiled) 0.12f else 1f).setDuration(400).start()
        // Blur needs RenderEffect, available from Android 12 (S); on older systems the QR is only
        // dimmed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val radius = when (stage) {
                Stage.SCANNED -> 4f
                Stage.EXPIRED -> 6f
                else -> 0f
            }
            // The radius is doubled and converted to pixels, e.g. SCANNED 4 becomes uf(8). Null
            // removes a blur left from an earlier stage.
            qrPlate.setRenderEffect(if (radius > 0f) RenderEffect.createBlurEffect(
                ctx.uf(radius * 2), ctx.uf(radius * 2), Shader.TileMode.DECAL,
            ) else null)
        }

        qrOverlay.visibility = if (stage == Stage.SCANNED || stage == Stage.EXPIRED) VISIBLE else GONE
        // The icon is rebuilt on every render, so the scanned and expired icons never pile up.
        qrOverlayIcon.removeAllViews()
        if (qrOverlay.visibility == VISIBLE) {
            val (icon, tint, lineRes) = if (stage == Stage.SCANNED)
                Triple(R.drawable.ic_sym_smartphone, Tv.TEXT, R.string.tv_login_scanned_overlay)
            else
                Triple(R.drawable.ic_sym_timer_off, Tv.WARNING, R.string.tv_login_expired_overlay)
            qrOverlayIcon.addView(
                ctx.tvIcon(icon, 60, tint),
                FrameLayout.LayoutParams(ctx.u(60), ctx.u(60), Gravity.CENTER),
            )
            qrOverlayText.text = str(lineRes)
        }

        // QR фокусируется только в ожидании — только тогда его можно раскрыть.
        qrBox.isFocusable = stage == Stage.WAITING
        // Recomputed here because the focus callback runs only on focus changes, not on stage
        // changes.
        qrBadge.visibility = if (qrBox.isFocused && stage == Stage.WAITING) VISIBLE else GONE

        // Разделитель, подсказка с ботом и таймер — только пока код можно сканировать.
        divider.visibility = if (stage == Stage.WAITING) VISIBLE else GONE
        hint.visibility = if (stage == Stage.WAITING) VISIBLE else GONE
        timer.visibility = if (stage == Stage.WAITING) VISIBLE else GONE
        if (stage == Stage.WAITING) {
            // The bot name is highlighted inside the hint through accentText.
            val bot = TvLinks.botName()
            hint.text = accentText(str(R.string.tv_login_camera_hint, bot), bot)
            // Shows the countdown as soon as WAITING is entered instead of waiting for the loop.
            updateTimer()
        }

        // — кнопки —
        buttons.removeAllViews()
        // Тег кнопки — id её строки: по нему hints() узнаёт кнопку «Помощь».
        val list = when (stage) {
            // Each entry pairs label, icon and kind with its click action. New code and Cancel
            // restart with a toast, and Retry restarts without one.
            Stage.LOADING, Stage.WAITING -> listOf(
                Triple(R.string.tv_login_new_code, R.drawable.ic_sym_refresh, TvButtonKind.SECONDARY) to { start(R.string.tv_toast_new_code) },
                Triple(R.string.tv_login_help, R.drawable.ic_sym_help, TvButtonKind.SECONDARY) to { openHelp() },
            )
            Stage.SCANNED -> listOf(
                Triple(R.string.tv_login_cancel, R.drawable.ic_sym_close, TvButtonKind.SECONDARY) to { start(R.string.tv_toast_login_cancelled) },
            )
            Stage.EXPIRED -> listOf(
                Triple(R.string.tv_login_get_new_code, R.drawable.ic_sym_refresh, TvButtonKind.LIGHT) to { start(R.string.tv_toast_new_code) },
            )
            Stage.OFFLINE -> listOf(
                Triple(R.string.tv_login_retry, R.drawable.ic_sym_refresh, TvButtonKind.LIGHT) to { start() },
            )
            Stage.SUCCESS -> emptyList()
        }
        for ((spec, onClick) in list) {
            val (label, icon, kind) = spec
            buttons.addView(ctx.tvButton(
                str(label), kind, heightPx = 84, radiusPx = 22, textPx = 28,
                iconRes = icon, iconPx = 32,
            ).apply {
                tag = label
                setOnClickListener { onClick() }
            }, lp(0, ctx.u(84), 1f))
        }

        // Fills the success texts from whatever account is loaded now; finishLogin calls
        // renderSuccess again after waiting for the account.
        if (stage == Stage.SUCCESS) renderSuccess()

        // Hints are refreshed last because they depend on the stage just rendered.
        host.refreshHints()
    }

    /**
     * Uses the first word of the trimmed full name, e.g. " A B " gives "A". With no account or an
     * empty name the generic title is used. The plan line appears only when
     * AccountFormat.expiryDate returns a value for the first configuration locale.
     */
    private fun renderSuccess() {
        val account = host.vm.account.value
        val name = account?.fullName?.trim()?.split((' '))?.firstOrNull().orEmpty()
        successTitle.text = if (name.isNotEmpty()) str(R.string.tv_login_done_named, name) else str(R.string.tv_login_done)
        val until = account?.let { AccountFormat.expiryDate(it.expiryDate, ctx.resources.configuration.locales[0]) }
        successText.text = if (until != null) str(R.string.tv_login_done_text, str(R.string.tv_plan_until, until))
        else str(R.string.tv_login_done_text_short)
    }

    /**
     * Prefers the custom name from the API service, else manufacturer and model; used in the
     * scanned text.
     */
    private fun deviceName(): String =
        host.vm.apiService.customDeviceName ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * The focus argument is ignored. WAITING focuses the QR, SUCCESS focuses nothing, and every
     * other stage focuses the first button; snap moves the focus ring at once.
     */
    override fun requestInitialFocus(focus: String?) {
        val toFocus: View? = when (stage) {
            Stage.SUCCESS -> null
            Stage.WAITING -> qrBox
            else -> buttons.getChildAt(0)
        }
        toFocus?.requestFocus()
        if (toFocus != null) TvFocus.snap(toFocus)
    }

    /**
     * In LOADING and WAITING the OK hint follows focus: the QR means full screen, the button
     * tagged with the help string means help, and anything else means a new code.
     */
    override fun hints(focused: View?): List<TvHint> {
        val back = TvHint(str(R.string.tv_key_back), str(R.string.tv_hint_exit))
        return when (stage) {
            Stage.LOADING, Stage.WAITING -> listOf(
                TvHint("OK", str(
                    if (focused == qrBox) R.string.tv_hint_qr_full
                    else if (focused?.tag == R.string.tv_login_help) R.string.tv_hint_help
                    else R.string.tv_hint_new_code,
                )),
                TvHint("← →", str(R.string.tv_hint_buttons)), back,
            )
            Stage.SCANNED -> listOf(TvHint("OK", str(R.string.tv_hint_cancel_login)), back)
            Stage.EXPIRED -> listOf(TvHint("OK", str(R.string.tv_hint_get_new_code)), back)
            Stage.OFFLINE -> listOf(TvHint("OK", str(R.string.tv_hint_retry)), back)
            Stage.SUCCESS -> emptyList()
        }
    }

    /**
     * The dialog carries the bot's QR from TvLinks alongside the help text naming the bot.
     */
    private fun openHelp() {
        host.showDialog(TvDialogSpec(
            icon = R.drawable.ic_sym_support_agent,
            title = str(R.string.tv_help_title),
            body = str(R.string.tv_help_text, TvLinks.botName()),
            buttons = listOf(TvDialogButton(str(R.string.tv_help_ok), TvButtonKind.LIGHT)),
            qr = TvLinks.bot(),
        ))
    }

    /**
     * Only reachable in WAITING with a link. The modal gets its own timer view, kept in
     * qrFullTimer so updateTimer keeps it in step, plus a status bar with a pulsing dot. The close
     * callback clears both references so updateTimer and setStage stop touching the modal.
     */
    private fun openFullQr() {
        val l = link ?: return
        val fullTimer = ctx.tvText("", 24, Tv.Font.INST_400, Tv.TEXT_4, mono = true)
        qrFullTimer = fullTimer
        val bar = ctx.hbox(gap = 16).apply {
            val dot = View(ctx).apply { background = circle(Tv.ONLINE) }
            // Точка мигает так же, как на основном экране.
            ObjectAnimator.ofFloat(dot, View.ALPHA, 0.35f, 1f).apply {
                duration = 700; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
                start()
            }
            addView(dot, lp(ctx.u(14), ctx.u(14)))
            addView(
                ctx.tvText(str(R.string.tv_login_status_waiting), 28, Tv.Font.INST_400, Tv.TEXT_3),
                lp(0, WRAP, 1f),
            )
        }
        val modal = TvQrFull(host, l, null, fullTimer, bar) {
            qrFull = null; qrFullTimer = null
        }
        qrFull = modal
        // Fills the new timer at once rather than waiting up to a second for the loop.
        updateTimer()
        host.openModal(modal)
    }

    /**
     * Holds the session lifetime that start copies into ttlSeconds for each new code.
     */
    private companion object {
        // Время жизни QR-сессии, в секундах.
        const val SESSION_TTL_S = 300
    }

}

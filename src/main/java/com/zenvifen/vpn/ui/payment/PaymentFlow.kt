package com.zenvifen.vpn.ui.payment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pays for a VPN key via an external payment page and confirms it by polling the server,
 * without depending on a return link being delivered.
 *
 * After the payment page opens, the payment status is polled for up to [MAX_POLL_MS]
 * (every [FAST_POLL_MS] during the first [FAST_WINDOW_MS], then every [SLOW_POLL_MS]).
 * [checkNow] re-polls immediately when the user comes back to the app.
 */
object PaymentFlow {

    sealed class State {
        object Idle : State()
        data class Waiting(val paymentId: String, val kind: String) : State()
        data class Succeeded(
            val kind: String,
            val expiryDate: String?,
            /** true = confirmed through the payment page; false = applied without a payment. */
            val byCard: Boolean = false,
        ) : State()
        data class Failed(val kind: String) : State()
    }

    private const val PREFS = "ui_prefs"
    private const val KEY_ID = "pending_payment_id"
    private const val KEY_KIND = "pending_payment_kind"

    // Scheme and host of the payment return link.
    const val RETURN_SCHEME = "zenvifen"
    const val RETURN_HOST = "payment"

    // Schedule (all durations are measured from when polling starts):
    private const val FAST_POLL_MS = 2_500L        // dense at first
    private const val FAST_WINDOW_MS = 60_000L     // 0..60s  -> [FAST_POLL_MS]
    private const val SLOW_POLL_MS = 6_000L        // 60s..[MAX_POLL_MS] -> [SLOW_POLL_MS]
    private const val MAX_POLL_MS = 300_000L       // give up client polling after 5 min

    // Payment-page hosts trusted for the in-app Custom Tab.
    private val PAYMENT_HOSTS = listOf("yoomoney.ru", "yookassa.ru")

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var api: ApiService? = null
    private var appContext: Context? = null
    private var pollJob: Job? = null
    private var pollingId: String? = null
    /**
     * SupervisorJob keeps a failed poll from cancelling the scope for later ones; Main keeps state
     * updates and onSucceeded on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * CONFLATED holds at most one pending wake, so repeated checkNow calls during one sleep
     * collapse into a single early poll.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Invoked after a payment succeeds. */
    var onSucceeded: (() -> Unit)? = null

    /** Bind the API service; restore a pending payment so polling survives process death. */
    fun init(context: Context, apiService: ApiService) {
        api = apiService
        appContext = context.applicationContext
        // Restore only from Idle, so a repeated init never overwrites an in-memory Waiting or
        // result.
        if (_state.value is State.Idle) {
            val prefs = prefs(context)
            val id = prefs.getString(KEY_ID, null)
            if (id != null) {
                // A stored id without a kind falls back to "buy".
                _state.value = State.Waiting(id, prefs.getString(KEY_KIND, "buy") ?: "buy")
            }
        }
    }

    /**
     * Opens [confirmationUrl] (Custom Tab + native fallback) and, if it opened, records
     * [paymentId] as pending. Returns whether the page actually opened.
     */
    fun start(context: Context, paymentId: String, confirmationUrl: String, kind: String): Boolean {
        // Nothing is persisted unless the page opened, so a refused or failed open leaves no
        // pending payment.
        if (!openPaymentPage(context, confirmationUrl)) return false
        prefs(context).edit()
            .putString(KEY_ID, paymentId)
            .putString(KEY_KIND, kind)
            .apply()
        _state.value = State.Waiting(paymentId, kind)
        return true
    }

    /**
     * The purchase was applied without an external payment page, so there is nothing to
     * poll. Move straight to success.
     */
    fun appliedWithoutPayment(kind: String, expiryDate: String?) {
        _state.value = State.Succeeded(kind, expiryDate, false)
        onSucceeded?.invoke()
    }

    /**
     * Re-check a pending payment right away — called when the app returns to the
     * foreground after the payment page. If a poll is already running it just wakes
     * it; otherwise it starts one.
     */
    fun checkNow() {
        val waiting = _state.value as? State.Waiting ?: return
        val running = pollJob
        // Only a live poll for the same payment id is woken; a finished poll or one for another id
        // is cancelled and replaced.
        if (running != null && running.isActive && pollingId == waiting.paymentId) {
            wake.trySend(Unit)
        } else {
            pollJob?.cancel()
            pollingId = waiting.paymentId
            pollJob = scope.launch { poll(waiting) }
        }
    }

    /** Cancel polling, clear persisted state, return to Idle (screen-level reset). */
    fun reset(context: Context) {
        pollJob?.cancel()
        pollJob = null
        pollingId = null
        clear(context)
        _state.value = State.Idle
    }

    private suspend fun poll(waiting: State.Waiting) {
        val service = api ?: return
        wake.tryReceive() // drop any stale wake from before this poll
        val start = System.currentTimeMillis()
        // The loop runs only while the state still equals this exact Waiting value, so reset, a
        // new start or another poll's result ends it at its next check.
        while (_state.value == waiting) {
            val status = try {
                service.getPaymentStatus(waiting.paymentId)
            } catch (e: ApiException) {
                // A 404 means the server does not know this payment, so the record is dropped and
                // the state goes to Idle rather than Failed.
                if (e.code == 404) {
                    appContext?.let { clear(it) }
                    _state.value = State.Idle
                    return
                }
                // Other API errors count as still pending and are retried on the same schedule.
                null
            } catch (e: Exception) {
                null // transient network error — stick with the waiting state, retry later
            }
            when (status?.status) {
                "succeeded" -> {
                    appContext?.let { clear(it) }
                    // status is non-null here because its status field just matched.
                    _state.value = State.Succeeded(waiting.kind, status!!.expiryDate, true)
                    onSucceeded?.invoke()
                    return
                }
                "canceled" -> {
                    appContext?.let { clear(it) }
                    _state.value = State.Failed(waiting.kind)
                    return
                }
                else -> Unit // still pending — fall through to the next-poll delay
            }

            val elapsed = System.currentTimeMillis() - start
            // After five minutes polling stops, but the persisted record stays, so a later init
            // restores Waiting and checkNow launches a fresh poll because this job is no longer
            // active.
            if (elapsed > MAX_POLL_MS) {
                // give up client polling but keep the pending record
                return
            }
            // For example, 30 s in gives 2.5 s sleeps (about 24 polls in the first minute), and 90
            // s in gives 6 s sleeps.
            val interval = if (elapsed < FAST_WINDOW_MS) FAST_POLL_MS else SLOW_POLL_MS
            // sleep until the interval elapses OR the user comes back (checkNow wakes us early)
            withTimeoutOrNull(interval) { wake.receive() }
        }
    }

    /**
     * True only for an HTTPS URL whose host is one of [PAYMENT_HOSTS] or a subdomain of one.
     */
    internal fun isTrustedPaymentUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // The host is lowercased before comparison, and the scheme is compared ignoring case.
        val host = uri.host?.lowercase() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        // The leading dot means only real subdomains match; a host that merely ends with the same
        // letters without a dot is rejected.
        return PAYMENT_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Opens the payment page. Prefers an in-app Custom Tab; if that fails it falls back to a
     * plain VIEW intent.
     *
     * The URL is only opened for a trusted HTTPS payment host ([isTrustedPaymentUrl]);
     * otherwise it is not opened at all. Returns false if nothing could open it.
     */
    private fun openPaymentPage(context: Context, url: String): Boolean {
        if (!isTrustedPaymentUrl(url)) {
            Log.w("PaymentFlow", "refusing payment page on untrusted host")
            return false
        }
        val uri = Uri.parse(url)

        val scheme = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ContextCompat.getColor(context, R.color.color_background))
            .setNavigationBarColor(ContextCompat.getColor(context, R.color.color_background))
            .build()
        try {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(scheme)
                .setShowTitle(true)
                .build()
                .launchUrl(context, uri)
            return true
        } catch (e: Exception) {
            // fall through to a native VIEW intent
        }
        return try {
            // NEW_TASK lets this start from a non-Activity context.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun clear(context: Context) {
        prefs(context).edit().remove(KEY_ID).remove(KEY_KIND).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

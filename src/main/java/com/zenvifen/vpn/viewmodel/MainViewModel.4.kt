package com.zenvifen.vpn.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.ApiException
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.ServerDto
import com.zenvifen.vpn.api.UserDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val apiService: ApiService = ApiService(application)

    // UI State
    private val _selectedServer = MutableStateFlow<ServerDto?>(null)
    private val _isLoggedIn = MutableStateFlow(false)

    private var pendingLogin: PendingLogin? = null

    fun cancelPendingLogin() { pendingLogin = null }
    private val _qrLoginState = MutableStateFlow<QrLoginState>(QrLoginState.Idle)

    private var qrPollingJob: Job? = null
    @Volatile private var subscriptionMissing = false

    // Frees an HWID slot with the pending login's token; the "debug" token only simulates it.
    suspend fun freeLoginSlot(hwid: String): Boolean {
        val p = pendingLogin ?: return false
        if (p.token == "debug") { delay(600); return true }
        return try { apiService.freeHwidSlot(hwid, p.token) } catch (e: Throwable) { false }
    }

    /** Commits the pending login and returns its user, or null if there is none. */
    fun commitPendingLogin(): UserDto? {
        val p = pendingLogin ?: return null
        // Cleared before committing, so a second call returns null and the same login is never
        // committed twice.
        pendingLogin = null
        commitLogin(p)
        return p.user
    }

    private fun loginErrorText(code: String?): String = when (code) {
        "user_not_found" -> str(R.string.login_user_not_found)
        "sub_key_required", "invalid_sub_key" -> str(R.string.login_bad_sub_link)
        else -> getApplication<Application>().getString(R.string.error_invalid_key)
    }

    /** Logs in with the sub key if [token] contains a sub link; otherwise [token] is used as the account key. */
    suspend fun login(token: String): Result<Unit> {
        val subKey = extractSubKey(token)
        // Only the matched sub link, not the whole input, is kept as the fallback subscription
        // URL.
        return if (subKey != null) loginWithSubKey(subKey, SUB_KEY_REGEX.find(token)!!.value)
        else try {
            // The hardware ID is the build string, e.g. "Google Pixel 7". A custom name replaces
            // only the display name sent alongside it.
            val hwid  = "${Build.MANUFACTURER} ${Build.MODEL}"
            val devName = apiService.getCustomDeviceName() ?: hwid
            val res = apiService.auth(token, hwid, devName)
            if (res.success) {
                // A user who is present but inactive fails here, before the token is saved, so
                // nothing is stored. A missing user still logs in.
                if (res.user != null && !res.user.isActive) {
                    return Result.failure(Exception(str(R.string.login_no_subscription)))
                }
                apiService.saveToken(token)
                apiService.saveSubscriptionUrl(res.user?.subscriptionUrl)
                onLoggedIn()
                Result.success(Unit)
            } else {
                Result.failure(Exception(loginErrorText(res.error)))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so the catch-all below never turns coroutine cancellation into a login
            // failure.
            throw e
        } catch (e: Exception) {
            Result.failure(Exception(loginErrorText(e)))
        }
    }

    /**
     * Maps a login failure to a localized message.
     *  - [ApiException] with a 4xx code that isn't throttled: the server's own error code drives the message.
     *  - other [ApiException]: a generic login failure.
     *  - other [Exception]: wrapped in a network error.
     */
    private fun loginErrorText(e: Exception): String = when (e) {
        is ApiException -> if (e.code in 400..499 && !e.isThrottled) {
            // Server error code, or the exception message when there is none.
            loginErrorText(e.error ?: e.message)
        } else {
            str(R.string.login_failed)  // throttles and other codes: neutral message
        }
        else -> getApplication<Application>().getString(R.string.error_network, e.message ?: "")
    }

    private suspend fun loginWithSubKey(subKey: String, subUrl: String): Result<Unit> {
        return try {
            val hwid  = "${Build.MANUFACTURER} ${Build.MODEL}"
            val devName = apiService.getCustomDeviceName() ?: hwid
            val res = apiService.authBySubKey(subKey, hwid, devName)
            val token = res.token
            if (res.success && token != null) {
                if (res.user != null && !res.user.isActive) {
                    return Result.failure(Exception(str(R.string.login_no_subscription)))
                }
                apiService.saveToken(token)
                // The server's subscription URL wins; the link the user entered is used only when
                // the server gives none.
                val resolvedSubUrl = res.user?.subscriptionUrl ?: subUrl
                apiService.saveSubscriptionUrl(resolvedSubUrl)
                onLoggedIn()
                Result.success(Unit)
            } else {
                // A failed response without an error code, or without a token, is reported as a
                // bad sub link.
                Result.failure(Exception(loginErrorText(res.error ?: "invalid_sub_key")))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Non-throttled 4xx: map the server's error code, treating a missing one as a bad sub link.
            val message = (e as? ApiException)?.let {
                // Unlike login(), a missing error code falls back to "invalid_sub_key" rather than
                // the exception message.
                if (it.code in 400..499 && !it.isThrottled) {
                    loginErrorText(it.error ?: "invalid_sub_key")
                } else {
                    loginErrorText(e)
                }
            } ?: loginErrorText(e)
            Result.failure(Exception(message))
        }
    }

    private fun onLoggedIn() {
        _isLoggedIn.value = true
        // A fresh login clears any earlier missing-subscription flag.
        subscriptionMissing = false
        // An earlier server choice is kept; Auto is picked only when nothing is selected.
        if (_selectedServer.value == null) selectServer(AUTO_SERVER)
        loadServers(force = true)
    }

    /** Renames this device on the server and saves the name locally. */
    suspend fun renameDevice(newName: String): Result<Unit> {
        return try {
            val ok = apiService.renameDevice(newName)
            if (ok) {
                apiService.saveCustomDeviceName(newName)
                Result.success(Unit)
            } else {
                Result.failure(Exception(getApplication<Application>().getString(R.string.error_rename_failed)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun startQrLogin() {
        _qrLoginState.value = QrLoginState.LoadingToken
        // Any earlier poll is cancelled, so only one QR session updates the state at a time.
        qrPollingJob?.cancel()
        qrPollingJob = viewModelScope.launch {
            val reqToken = try {
                apiService.requestQrAuth().getOrThrow()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so a cancelled start is not shown as a token failure.
                throw e
            } catch (e: Exception) {
                _qrLoginState.value = QrLoginState.Error(str(R.string.qr_token_failed))
                return@launch
            }
            _qrLoginState.value = QrLoginState.TokenReady(reqToken)
            pollQr(reqToken)
        }
    }

    companion object {
        private val AUTO_SERVER = ServerDto(-1, "Auto", "auto", true, 0.0, null)
        // Matches a sub link; group 1 is the sub key.
        private val SUB_KEY_REGEX = Regex("(?:https?://)?sub\\.vpnhost\\.example(?::\\d+)?/([a-zA-Z0-9_\\-]+)")
    }

}

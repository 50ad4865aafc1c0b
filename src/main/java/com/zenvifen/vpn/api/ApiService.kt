/*
 * Talks to the app's mobile backend over one or more base URLs, and keeps the account session and
 * local settings in shared preferences. Public members build a path and body, then go through
 * call(), which builds a request with a fresh nonce, the device id and an optional bearer token
 * and idempotency key. It runs the once-per-process speed probe and hands the request to
 * RunPathsBlock, which races GETs over every base URL through raceRequest and RaceAttempt, or
 * tries writes one path at a time through tryPathsInOrder. Both routes end in executeOnce, which
 * checks the response signature and turns non-2xx answers into ApiException. The base URL that
 * last answered is stored under "api_winner", and buildRelayOrder reads it back to order the next
 * attempts.
 */
package com.zenvifen.vpn.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zenvifen.vpn.demo.Demo
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Reads Retry-After only as a whole number of seconds; an HTTP-date value or a missing header
 * gives null, which longer() counts as 0.
 */
fun Response.retryAfterSec(): Long? = header("Retry-After")
	?.trim()
	?.toLongOrNull()

/**
 * The app's backend client. Every instance shares its state through the "zenvifen_prefs" file, so
 * the many ApiService(context) objects agree on token, device id and the path that answered.
 * Every backend answer must carry a valid response signature ([ResponseSignature]).
 */
class ApiService(context: Context) {

	// Filled by Gson from the "update" answer; Gson does not call this constructor, so a field
	// missing from the JSON arrives as null or zero.
	data class UpdateInfo(
		val versionCode: Int,
		val minVersionCode: Int,
		val versionName: String,
		val changelog: List<String>?,
		val sizeBytes: Long,
		val downloadUrl: String,
	)

	// One failure-log entry: epoch milliseconds, HTTP method, encoded URL path, and the error
	// message or else the exception's simple class name.
	data class Failure(val at: Long, val method: String, val path: String, val error: String)

	// Poll answer shape: a non-null message ends the session and is rethrown by pollQrAuth;
	// otherwise a null token means still pending.
	private class QrPoll(val token: String?, val message: String?)

	// Holding the application context means a long-lived ApiService does not keep the caller's
	// activity alive.
	private val appContext = context.applicationContext
	private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
	private val gson = Gson()

	val configCache = ConfigCache(prefs, gson)

	// All four point at two process-wide clients: the API pair share API_CLIENT, and the file pair
	// share FILE_CLIENT, which differs only in its 120 s read timeout.
	internal val directClient: OkHttpClient = API_CLIENT
	internal val relayClient: OkHttpClient = API_CLIENT
	internal val directFileClient: OkHttpClient = FILE_CLIENT
	internal val relayFileClient: OkHttpClient = FILE_CLIENT

	// ---- session ----

	val token: String? get() = prefs.getString("auth_token", null)
	// A blank stored token counts as logged out, the same as a missing one.
	fun isLoggedIn(): Boolean = !token.isNullOrBlank()
	// JvmName renames the getter, whose default JVM name would clash with the function of the same
	// name; the other ...Value getters below do the same.
	@get:JvmName("isLoggedInValue") val isLoggedIn: Boolean get() = isLoggedIn()
	fun saveToken(token: String) = prefs.edit().putString("auth_token", token).apply()
	fun clearToken() = prefs.edit().remove("auth_token").apply()

	// Under the process-wide LOCK, so two instances calling this for the first time cannot mint
	// different ids; commit() writes synchronously, so the id is stored before the lock is
	// released.
	fun getDeviceId(): String = synchronized(LOCK) {
		prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).commit() }
	}
	@get:JvmName("deviceIdValue") val deviceId: String get() = getDeviceId()
	fun getCustomDeviceName(): String? = prefs.getString("custom_device_name", null)
	@get:JvmName("customDeviceNameValue") val customDeviceName: String? get() = getCustomDeviceName()
	fun saveCustomDeviceName(name: String) = prefs.edit().putString("custom_device_name", name).apply()

	// The token passed in, not the stored one, is sent as the bearer.
	suspend fun auth(token: String, deviceModel: String, deviceName: String): AuthResponse =
		post("auth", AuthRequest(token, deviceModel, deviceName, deviceId), token = token)

	// Sent with no Authorization header, even when a session token is stored.
	suspend fun authBySubKey(subKey: String, deviceModel: String, deviceName: String): SubAuthResponse =
		post("auth/sub-key", SubAuthRequest(subKey, deviceModel, deviceName, deviceId), token = null)

	/** A QR sign-in session; its id goes into the bot link. */
	suspend fun requestQrAuth(): Result<String> =
		safe { post<JsonObject>("qr-auth", null, token = null).get("reqToken").asString }

	/** Success(null) while pending, Success(key) once the bot approved, failure with the server's text on expiry. */
	suspend fun pollQrAuth(reqToken: String): Result<String?> = safe {
		// Fetched with no bearer token; the reqToken in the path names the session.
		val poll = get<QrPoll>("qr-auth/$reqToken", token = null)
		// A server message ends polling: it becomes the IOException that the Result wrapper
		// returns as a failure.
		poll.message?.let { throw IOException(it) }
		poll.token
	}

	suspend fun logout(deviceId: String, token: String?) {
		// Falls back to the token saved by rememberPendingLogout; if both are null, the request
		// goes out without Authorization.
		call("POST", "logout", DeviceRefRequest(deviceUuid = deviceId), token ?: prefs.getString("pending_logout_token", null))
	}

	// Token and device are stored together, so flushPendingLogout can log out that device later,
	// even after the live token has been cleared.
	fun rememberPendingLogout(token: String, deviceId: String) =
		prefs.edit().putString("pending_logout_token", token).putString("pending_logout_device", deviceId).apply()
	fun hasPendingLogout(): Boolean = prefs.getString("pending_logout_token", null) != null
	fun forgetPendingLogout() = prefs.edit().remove("pending_logout_token").remove("pending_logout_device").apply()

	/** Sends a logout left over from an earlier run; true once nothing is pending any more. */
	suspend fun flushPendingLogout(): Boolean {
		val pending = prefs.getString("pending_logout_token", null) ?: return true
		// Uses the saved device id, or this install's id when none was stored; any failure leaves
		// the pending entry for the next flush.
		val ok = safe { logout(prefs.getString("pending_logout_device", null) ?: deviceId, pending) }.isSuccess
		if (ok) forgetPendingLogout()
		return ok
	}

	// ---- account, devices, subscription ----

	suspend fun getStatus(): StatusResponse = get("status")
	suspend fun getDevices(): List<DeviceDto> = get<DevicesResponse>("devices").devices
	// Returns true or throws; the answer body is never read.
	suspend fun renameDevice(newName: String): Boolean {
		call("POST", "devices/rename", RenameDeviceRequest(deviceId, newName)); return true
	}
	// Unlike logout, this names the device by its numeric server id, not by the install UUID.
	suspend fun revokeDevice(deviceId: Int): Boolean {
		call("POST", "devices/revoke", DeviceRefRequest(deviceId = deviceId)); return true
	}
	// A null token falls back to the stored session token.
	suspend fun hwidSlots(token: String? = null): HwidSlotsDto = get("hwid-slots", token ?: this.token)
	suspend fun freeHwidSlot(hwid: String, token: String? = null): Boolean {
		call("POST", "hwid-slots/free", mapOf("hwid" to hwid), token ?: this.token); return true
	}

	/** The avatar image, or null when the account has none. */
	suspend fun downloadAvatar(): ByteArray? {
		// Built with request() directly rather than through call(), so the speed probe and the
		// path order in call() are not involved.
		val request = request("GET", url("avatar"), null, token)
		// A non-null Demo answer is returned as-is, and the network is not used.
		Demo.respondBytes(appContext, request)?.let { return it }
		// A random name keeps concurrent avatar downloads from sharing one temp file.
		val tmp = File(appContext.cacheDir, "avatar-${UUID.randomUUID()}")
		return try {
			downloadSupportFileTo(tmp, request)
			tmp.readBytes()
		} catch (e: ApiException) {
			// 404 means no avatar; every other ApiException propagates.
			if (e.code == 404) null else throw e
		} finally {
			// Runs on every outcome, including the 404 and rethrow paths.
			tmp.delete()
		}
	}

	// Storing null through putString removes the key.
	fun saveSubscriptionUrl(url: String?) = prefs.edit().putString("subscription_url", url).apply()
	val subscriptionUrl: String? get() = prefs.getString("subscription_url", null)

	/** The raw subscription body of this account. */
	suspend fun fetchSubscription(): String = call("GET", "subscription")

	/** The subscription link itself, fetched as-is (no backend, so no signature). */
	suspend fun fetchSubscriptionDirect(url: String): String = withContext(Dispatchers.IO) {
		// Goes straight to the given URL on the direct client, with no nonce, device header,
		// token, signature check or failure logging.
		directClient.newCall(Request.Builder().url(url).build()).execute().use { r ->
			if (!r.isSuccessful) throw ApiException(r.code, "HTTP ${r.code}", r.retryAfterSec())
			// The blocking execute() runs inside withContext(Dispatchers.IO), so it does not block
			// the caller's thread.
			r.body.string()
		}
	}

	// ---- remote config, telemetry, diagnostics ----

	suspend fun getAppConfig(): String? = safe { call("GET", "app-config") }.getOrNull()

	suspend fun publicIp(): String? = safe {
		// Takes the first value that launchIpEchoes sends into the channel flow, and firstOrNull
		// then cancels the flow; if nothing arrives within IP_TIMEOUT_MS (5000 ms), the result is
		// null.
		withTimeoutOrNull(IP_TIMEOUT_MS) { channelFlow { launchIpEchoes(this@ApiService) }.firstOrNull() }
	}.getOrNull()

	// The report string goes out as the JSON body unchanged, because call() does not re-encode a
	// String body.
	suspend fun sendTelemetry(report: String): Boolean = safe { call("POST", "telemetry", report) }.isSuccess

	suspend fun sendHeartbeat(vpnOn: Boolean): Boolean =
		safe { call("POST", "heartbeat", mapOf("deviceUuid" to deviceId, "vpnOn" to vpnOn)) }.isSuccess

	/** Uploads a diagnostics report (JSON) and returns the code the server gave it. */
	suspend fun sendDiagnostics(report: String): String = post<JsonObject>("diagnostics", report).get("code").asString

	fun diagnosticsInfo(): JsonObject = JsonObject().apply {
		// Names the first path in the current try order, which is the last remembered winner, not
		// a fresh check of which path answers.
		val base = buildRelayOrder().first()
		addProperty("path", if (base in DIRECT_URLS) "direct" else "relay")
		addProperty("base", base)
		addProperty("loggedIn", isLoggedIn())
	}

	// The copy is taken under the log's own monitor, which executeOnce also locks while appending
	// and trimming, so a reader never sees a half-trimmed list.
	val recentFailures: List<Failure> get() = synchronized(FailureLog.items) { FailureLog.items.toList() }

	// ---- billing ----

	suspend fun getBilling(): BillingInfo = get("billing")
	suspend fun quoteBilling(order: BillingOrder): BillingQuote = post("billing/quote", order)
	suspend fun payBilling(order: BillingOrder): BillingPayResult = post("billing/pay", order)
	// Any failure, including an answer that fails to parse, reads as false.
	suspend fun setAutoRenew(enabled: Boolean): Boolean =
		safe { post<Boolean>("billing/auto-renew", mapOf("enabled" to enabled)) }.getOrDefault(false)
	suspend fun getPaymentStatus(paymentId: String): BillingPaymentStatus = get("billing/payments/$paymentId")

	// ---- updates ----

	suspend fun checkUpdate(): UpdateInfo? = safe { get<UpdateInfo>("update") }.getOrNull()

	suspend fun downloadApk(url: String, dest: File, onProgress: (Int) -> Unit): File {
		// A non-null Demo file is returned without downloading.
		Demo.updateApk(appContext)?.let { return it }
		// Fetches the given URL as-is on the 120 s file client; DownloadOnceCallback gets the
		// continuation, dest and onProgress, and cancelling the caller cancels the call.
		return directFileClient.await(Request.Builder().url(url).build()) { DownloadOnceCallback(it, dest, onProgress) }
	}

	// ---- support chat ----

	suspend fun getSupportMessages(after: Long, wait: Boolean): SupportMessagesResponse =
		get(url("support/messages", "after" to after, "wait" to wait))

	// The caller supplies the idempotency key, so a repeated send can reuse the same key.
	suspend fun sendSupportMessage(text: String, key: String): SupportMessageDto =
		post("support/messages", mapOf("text" to text), key = key)

	suspend fun uploadSupportFile(file: File, type: String, caption: String?, durationMs: Int, mimeType: String, key: String): SupportMessageDto {
		// Metadata travels as query parameters because the body is the raw file; a null caption is
		// left out.
		val u = url("support/files", "type" to type, "caption" to caption, "durationMs" to durationMs, "mimeType" to mimeType, "fileName" to file.name)
		// The URL already contains "://", so call() uses it unchanged and passes the file
		// RequestBody through without JSON encoding.
		return gson.fromJson(call("POST", u, file.asRequestBody(mimeType.toMediaTypeOrNull()), key = key), SupportMessageDto::class.java)
	}

	suspend fun markSupportRead(upToId: Long): Boolean = safe { call("POST", "support/read", mapOf("upToId" to upToId)) }.isSuccess

	suspend fun downloadSupportFile(messageId: Long, target: File) {
		val request = request("GET", url("support/files/$messageId"), null, token)
		// A Demo answer is written to target, and the network is skipped.
		Demo.respondBytes(appContext, request)?.let { target.writeBytes(it); return }
		downloadSupportFileTo(target, request)
	}

	// ---- local preferences ----

	fun getSelectedServerId(): Int = prefs.getInt("selected_server_id", 0)
	// A missing name reads as "", and missing ids above and below read as 0.
	fun getSelectedServerName(): String = prefs.getString("selected_server_name", null) ?: ""
	fun saveSelectedServer(id: Int, name: String) =
		prefs.edit().putInt("selected_server_id", id).putString("selected_server_name", name).apply()
	fun getLastConnectedServerId(): Int = prefs.getInt("last_connected_server_id", 0)
	@get:JvmName("lastConnectedServerIdValue") val lastConnectedServerId: Int get() = getLastConnectedServerId()
	fun saveLastConnectedServerId(id: Int) = prefs.edit().putInt("last_connected_server_id", id).apply()
	fun saveLastConnectedServerInfo(name: String, countryCode: String) =
		prefs.edit().putString("last_connected_server_name", name).putString("last_connected_server_cc", countryCode).apply()
	// The set is copied because the one SharedPreferences returns must not be modified.
	fun getDisabledAutoSelectServers(): Set<String> = prefs.getStringSet("disabled_auto_select", null)?.toSet() ?: emptySet()
	fun saveDisabledAutoSelectServers(ids: Set<String>) = prefs.edit().putStringSet("disabled_auto_select", ids).apply()
	// Defaults to on when it has never been set.
	var isAutoFailover: Boolean
		get() = prefs.getBoolean("auto_failover", true)
		set(value) = prefs.edit().putBoolean("auto_failover", value).apply()
	// An unset value reads as "DEFAULT".
	fun getDnsProvider(): String = prefs.getString("dns_provider", null) ?: "DEFAULT"
	@get:JvmName("dnsProviderValue") var dnsProvider: String
		get() = getDnsProvider()
		set(value) = prefs.edit().putString("dns_provider", value).apply()
	fun getCustomDns(): String = prefs.getString("custom_dns", null) ?: ""
	@get:JvmName("customDnsValue") var customDns: String
		get() = getCustomDns()
		set(value) = prefs.edit().putString("custom_dns", value).apply()

	// ---- transport: paths, race, one attempt ----

	internal val ipEchoUrls: List<String> get() = BASE_URLS.map { "$it/ip" }

	/** Base URLs in try order: the path that answered last goes first. */
	internal fun buildRelayOrder(): List<String> {
		val winner = prefs.getString("api_winner", null)
		// Sorting on a boolean puts the stored winner first, and the stable sort keeps the rest in
		// configured order. For example, bases [A, B, C] with winner C give [C, A, B]. A winner no
		// longer configured leaves the order unchanged.
		return BASE_URLS.sortedByDescending { it == winner }
	}

	internal fun rememberWinner(baseUrl: String) = prefs.edit().putString("api_winner", baseUrl).apply()

	/** Moves a request built on [BASE_URL] onto [baseUrl]; the same base gives the same request. */
	internal fun rewriteBaseUrl(request: Request, baseUrl: String): Request {
		val url = request.url.toString()
		// request() always builds on BASE_URL; any other URL, or a target equal to BASE_URL, is
		// returned untouched. For example, with BASE_URL B and target R, B/status becomes
		// R/status, and every header, the nonce included, stays the same.
		if (!url.startsWith(BASE_URL) || baseUrl == BASE_URL) return request
		return request.newBuilder().url(baseUrl + url.removePrefix(BASE_URL)).build()
	}

	// Keeps the throttle that asks for the longer wait; null counts as 0, and a tie keeps prev.
	// For example, prev 30 and next 10 keep prev, and prev null with next 5 gives next.
	internal fun longer(prev: ApiException?, next: ApiException): ApiException =
		if (prev != null && (prev.retryAfterSec ?: 0) >= (next.retryAfterSec ?: 0)) prev else next

	internal fun allPathsFailed(errors: List<String>, cause: Throwable?): Exception =
		IOException("all paths failed: " + errors.joinToString("; "), cause)

	internal fun retryAfterSec(response: Response): Long? = response.retryAfterSec()

	// IPv4 must be four dotted octets from 0 to 255. Other text counts only if it has a colon,
	// uses just letters, digits, ':' and '.', and InetAddress parses it. Requiring a colon keeps a
	// plain hostname away from getByName, which could otherwise resolve it over DNS.
	internal fun isValidIp(s: String): Boolean = IPV4.matches(s) ||
		(':' in s && s.all { it.isLetterOrDigit() || it == ':' || it == '.' } && runCatching { InetAddress.getByName(s) }.isSuccess)

	// This and probeSpeed send a plain request on the direct client, with no nonce, token or
	// signature check.
	internal suspend fun lookupIp(url: String): String? =
		directClient.await(Request.Builder().url(url).build()) { IpLookupCallback(it, this) }

	internal suspend fun probeSpeed(url: String): Boolean =
		directClient.await(Request.Builder().url(url).build()) { SpeedProbeCallback(it) }

	/** Enqueues [request] and waits for what [callback] resumes with; cancelling the wait cancels the call. */
	private suspend fun <T> OkHttpClient.await(request: Request, callback: (CancellableContinuation<T>) -> Callback): T {
		val call = newCall(request)
		return suspendCancellableCoroutine { cont ->
			cont.invokeOnCancellation(CancelCallOnCompletion(call))
			// The factory gets the continuation, and the callback it returns must resume it;
			// executeOnce's callback checks isActive first, so it does not resume after a cancel.
			call.enqueue(callback(cont))
		}
	}

	/** Once per process, when there is more than one path: the fastest answering path goes first. */
	private suspend fun pickFastestPath() {
		// probed lives in the companion, so across all instances the probe runs at most once per
		// process; it is set before racing, so a concurrent caller skips instead of waiting, and a
		// probe that finds nothing is not retried.
		if (BASE_URLS.size < 2 || probed) return
		probed = true
		// coroutineScope returns only after every child launched by raceProbes has finished.
		val fastest = coroutineScope { raceProbes(this@ApiService, BASE_URLS.map { "$it/speed-probe" }, CompletableDeferred()) }
		// Stripping the probe suffix stores a bare base URL, which is what buildRelayOrder
		// compares against.
		fastest?.let { rememberWinner(it.removeSuffix("/speed-probe")) }
	}

	internal suspend fun raceRequest(request: Request, executor: suspend (OkHttpClient, Request) -> String): String = coroutineScope {
		// Every attempt reuses the same keyed request, so its nonce and idempotency key are
		// identical on every path.
		val urls = buildRelayOrder()
		// Settled by the first success (body, base URL) or the first non-throttle API error; later
		// completions are ignored.
		val winner = CompletableDeferred<Pair<String, String>>()
		val lastError = AtomicReference<Throwable?>()
		val throttled = AtomicReference<ApiException?>()
		val failures = Collections.synchronizedList(mutableListOf<String>())
		// Counts attempts still open; the one that brings it to zero reports that all failed.
		val remaining = AtomicInteger(urls.size)
		val jobs = urls.map { url ->
			launch { RaceAttempt(url, request, this@ApiService, url in DIRECT_URLS, executor, winner, label(url), lastError, throttled, failures, remaining).run() }
		}
		try {
			// Only a success reaches rememberWinner here: an exceptional completion throws from
			// await, and RaceAttempt records the path of a non-throttle API error itself.
			winner.await().also { rememberWinner(it.second) }.first
		} finally {
			// Cancels the losing attempts, and through await their OkHttp calls, so coroutineScope
			// does not wait for them to finish.
			jobs.forEach { it.cancel() }
		}
	}

	// Used for every non-GET call: each path gets the request moved onto its own base and sent
	// with the direct or relay client.
	internal suspend fun executeRequestSequential(request: Request): String =
		tryPathsInOrder { url, direct -> executeOnce(if (direct) directClient else relayClient, rewriteBaseUrl(request, url)) }

	/**
	 * Runs [attempt] on each path of [buildRelayOrder] (its base URL, and whether it is direct) until one answers, which
	 * is remembered. Throttled and 5xx answers and other failures move on to the next path, after [onFailure]; any
	 * other HTTP error is final, though its path did answer and is remembered. Once every path has failed, the longest
	 * throttle is thrown, else the combined error list.
	 */
	internal suspend fun <T> tryPathsInOrder(onFailure: () -> Unit = {}, attempt: suspend (url: String, direct: Boolean) -> T): T {
		val errors = mutableListOf<String>()
		// Among throttled answers, the one with the longest Retry-After is kept, through longer().
		var throttle: ApiException? = null
		var lastError: Exception? = null
		for (url in buildRelayOrder()) {
			try {
				return attempt(url, url in DIRECT_URLS).also { rememberWinner(url) }
			} catch (e: CancellationException) {
				onFailure()
				throw e
			} catch (e: ApiException) {
				onFailure()
				// For example, a 404 on the first path is thrown at once and that path is
				// remembered, while a 503 moves on to the next path.
				if (!e.isThrottled && e.code !in 500..599) { rememberWinner(url); throw e }
				errors += "${label(url)}: HTTP ${e.code}"
				if (e.isThrottled) throttle = longer(throttle, e)
				lastError = e
			} catch (e: Exception) {
				onFailure()
				errors += "${label(url)}: ${e.message ?: e.javaClass.simpleName}"
				lastError = e
			}
		}
		// With no paths at all, this throws an "all paths failed: " IOException with an empty list
		// and no cause.
		throw throttle ?: allPathsFailed(errors, lastError)
	}

	/** One attempt: the body text of a 2xx answer whose signature checks out. */
	internal suspend fun executeOnce(client: OkHttpClient, request: Request): String {
		// A non-null Demo answer skips the network, the signature check and failure logging.
		Demo.respond(appContext, request)?.let { return it }
		// Taken from the request actually sent, so a rewritten base changes it; it goes both to
		// verify and to the failure log.
		val path = request.url.encodedPath
		try {
			val (response, body) = client.await<Pair<Response, ByteArray>>(request) { cont ->
				object : Callback {
					override fun onFailure(call: Call, e: IOException) {
						if (cont.isActive) cont.resumeWithException(e)
					}

					override fun onResponse(call: Call, response: Response) {
						// The body is read and the response closed inside the callback; a read
						// error goes to onFailure, so the continuation fails the same way a
						// network error does.
						val bytes = try { response.use { it.body.bytes() } } catch (e: IOException) { onFailure(call, e); return }
						// If the waiter was cancelled, isActive is false and the result is
						// dropped; the handler cancels the call if cancellation lands while the
						// resume is in progress.
						if (cont.isActive) cont.resume(response to bytes, cancelCallOnCancellation(call))
					}
				}
			}
			// An HTML page becomes a plain IOException, not an ApiException, so tryPathsInOrder
			// and RaceAttempt treat it as a path failure and move on.
			if (response.header("Content-Type")?.contains("text/html", ignoreCase = true) == true) {
				throw IOException("Non-backend HTML ${response.code} from ${request.url.host}")
			}
			val nonce = request.header(ResponseSignature.NONCE_HEADER).orEmpty()
			val signature = response.header(ResponseSignature.SIGNATURE_HEADER)
			// When zenvifen.api.key is set, verify gets only the keys parsed from it, even if none
			// parse; the built-in check runs only when the property is unset.
			val signed = trustedKeys()?.let { ResponseSignature.verify(request.method, path, nonce, response.code, body, signature, it) }
				?: ResponseSignature.verify(request.method, path, nonce, response.code, body, signature)
			// The check runs before the status check, so error answers must be signed too, and an
			// unsigned answer is a path failure, never an ApiException.
			if (!signed) throw IOException("bad response signature from ${request.url.host}")
			val text = body.toString(Charsets.UTF_8)
			if (!response.isSuccessful) {
				// Uses the server's error text when the body parses as ErrorResponse; otherwise
				// the message falls back to "HTTP <code>".
				val error = runCatching { gson.fromJson(text, ErrorResponse::class.java)?.error }.getOrNull()
				throw ApiException(response.code, error ?: "HTTP ${response.code}", response.retryAfterSec(), error)
			}
			return text
		} catch (e: Exception) {
			// Every failed attempt except a cancellation is logged, including ones another path
			// later recovers from; trimming from the front keeps the newest MAX_FAILURES (20).
			if (e !is CancellationException) synchronized(FailureLog.items) {
				FailureLog.items.addLast(Failure(System.currentTimeMillis(), request.method, path, e.message ?: e.javaClass.simpleName))
				while (FailureLog.items.size > MAX_FAILURES) FailureLog.items.removeFirst()
			}
			throw e
		}
	}

	// ---- request plumbing ----

	private fun url(path: String, vararg query: Pair<String, Any?>) = "$BASE_URL/$path".toHttpUrl().newBuilder().apply {
		// Null values are dropped; others go through toString and HttpUrl encoding. For example,
		// "after" to 5 and "wait" to true give ?after=5&wait=true.
		query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) }
	}.build().toString()

	/** A keyed request on the primary base: nonce, device id, bearer token and idempotency key. */
	private fun request(method: String, url: String, body: RequestBody?, token: String?, key: String? = null): Request =
		Request.Builder().url(url).method(method, body)
			.header(ResponseSignature.NONCE_HEADER, ResponseSignature.newNonce())
			.header("X-Device-Id", deviceId)
			.apply { token?.let { header("Authorization", "Bearer $it") } }
			.apply { key?.let { header("Idempotency-Key", it) } }
			.build()

	/** GETs race over every path; writes go one path after another. */
	private suspend fun call(method: String, path: String, body: Any? = null, token: String? = this.token, key: String? = null): String {
		// A full URL, such as the one uploadSupportFile builds, passes through unchanged.
		val url = if (path.contains("://")) path else url(path)
		// A GET never carries a body; a RequestBody goes through as-is, a String is sent as JSON
		// text unchanged, any other object is Gson-encoded, and null becomes {}.
		val requestBody = when {
			method == "GET" -> null
			body is RequestBody -> body
			else -> (body as? String ?: gson.toJson(body ?: JsonObject())).toRequestBody(JSON)
		}
		// Called before every request, but only the first call in the process probes.
		pickFastestPath()
		// The request is built once, so its nonce and idempotency key are shared by every path
		// tried.
		return RunPathsBlock(method == "GET", this, request(method, url, requestBody, token, key))()
	}

	// The token defaults to the stored session token; passing null sends no Authorization header.
	private suspend inline fun <reified T> get(path: String, token: String? = this.token): T =
		gson.fromJson(call("GET", path, null, token), T::class.java)

	private suspend inline fun <reified T> post(path: String, body: Any?, token: String? = this.token, key: String? = null): T =
		gson.fromJson(call("POST", path, body, token, key), T::class.java)

	/** For members that must not throw: any failure but cancellation becomes a failed Result. */
	private suspend fun <T> safe(block: suspend () -> T): Result<T> = try {
		Result.success(block())
	} catch (e: CancellationException) {
		// Cancellation is rethrown so it is never turned into a failed Result that a cancelled
		// caller would treat as an ordinary error.
		throw e
	} catch (e: Exception) {
		Result.failure(e)
	}

	// Prefix for the per-path entries in the error lists and logs.
	private fun label(url: String) = if (url in DIRECT_URLS) "DIRECT($url)" else "RELAY($url)"

	companion object {
		private const val PREFS = "zenvifen_prefs"
		/**
		 * Used only when the zenvifen.api.base property is unset.
		 */
		private const val DEFAULT_BASE_URL = "https://api.example:8443/api/mobile"
		private const val MAX_FAILURES = 20
		private const val IP_TIMEOUT_MS = 5000L
		private val JSON = "application/json; charset=utf-8".toMediaType()
		private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$")
		private val LOCK = Any()
		@Volatile private var probed = false

		/**
		 * FILE_CLIENT is derived through newBuilder, so the two clients share one connection pool
		 * and dispatcher.
		 */
		private val API_CLIENT = OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()
		private val FILE_CLIENT = API_CLIENT.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

		/**
		 * Setting: Java system property `zenvifen.api.base` (comma-separated base URLs; the first is
		 * the direct path, the rest relays) replaces [DEFAULT_BASE_URL]; `zenvifen.api.key` (Base64
		 * SPKI of an EC P-256 key) replaces the built-in response-signing key.
		 */
		private val BASE_URLS: List<String>
			get() = (System.getProperty("zenvifen.api.base") ?: DEFAULT_BASE_URL).split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

		/** The primary base URL that requests are built on. */
		val BASE_URL: String get() = BASE_URLS.first()

		/** Base URLs reached directly; every other one is a relay. */
		val DIRECT_URLS: List<String> get() = listOf(BASE_URL)

		/**
		 * Unset gives null, and executeOnce then uses the built-in key; a value that fails to
		 * parse gives an empty list.
		 */
		private fun trustedKeys() = System.getProperty("zenvifen.api.key")?.let { listOfNotNull(ResponseSignature.parseKey(it)) }
	}
}

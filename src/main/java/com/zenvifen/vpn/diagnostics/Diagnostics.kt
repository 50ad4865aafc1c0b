/*
 * Builds a JSON diagnostics report for the VPN app and points the tunnel config's error log at a
 * bounded file. build gathers device metadata, network details, the view model snapshot, recent
 * API failures, tunnel state and Android settings, then attaches this process's logcat, the tail
 * of the core log and the last saved config. The logs and API failure messages pass through scrub,
 * and the config passes through sanitize, which masks values under secret-looking keys and scrubs
 * the strings that remain. trim and readTail keep log files bounded by keeping only the newest
 * bytes, cut at a line boundary.
 */
package com.zenvifen.vpn.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.zenvifen.vpn.BuildConfig
import com.zenvifen.vpn.api.ApiService
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.Telemetry
import com.zenvifen.vpn.viewmodel.MainViewModel
import com.zenvifen.vpn.vpn.XrayVpnService
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Collects a sanitized diagnostics report: device state, tunnel status, logs and the last tunnel config. */
object Diagnostics {
    /**
     * Byte budget for the core log tail read into the report.
     */
    private const val XRAY_LOG_BYTES = 150_000
    /**
     * Passed to logcat as -t, so the dump holds at most this many of the latest lines before noise
     * filtering.
     */
    private const val LOGCAT_LINES = 3_000
    /**
     * Character cap on filtered logcat text. It is counted in characters, not bytes.
     */
    private const val APP_LOG_CHARS = 150_000

    /**
     * Keys are compared after lowercasing, so "UUID" and "privateKey" also match.
     */
    private val secretKeys = setOf(
        "id", "uuid", "password", "pass", "privatekey", "secretkey", "presharedkey", "psk",
        "auth", "token", "seed", "shortid", "email", "user", "username", "obfspassword", "mldsa65seed"
    )
    /**
     * Matches the canonical 8-4-4-4-12 hex UUID form anywhere inside a string.
     */
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * hysteria2? covers both hysteria and hysteria2 schemes; the match runs to the next whitespace
     * or double quote, so the whole link body is replaced.
     */
    private val link = Regex("(vless|vmess|trojan|ss|hysteria2?|tuic)://[^\\s\"]+")
    private val bearer = Regex("(?i)(Bearer\\s+)[A-Za-z0-9._\\-]+")

    fun xrayLog(context: Context) = File(context.filesDir, "xray.log")
    fun lastConfig(context: Context) = File(context.filesDir, "tunnel-config.json")

    /**
     * Returns the config with log.error set to the file path, after trimming that file. If parsing
     * fails the config comes back unchanged, but the trim has already run.
     */
    fun withXrayLogFile(config: String, file: File): String {
        return runCatching {
            trim(file)
            val root = JsonParser.parseString(config).asJsonObject
            // Creates the log section when the config has none, so the error path is always
            // written.
            val log = root.getAsJsonObject("log") ?: JsonObject().also { root.add("log", it) }
            log.addProperty("error", file.absolutePath)
            root.toString()
        }.getOrDefault(config)
    }

    /**
     * Rewrites the file to its last keep bytes once it grows past limit. For example, a 400,000
     * byte file is cut to about 120,000 bytes. Write failures are ignored and leave the file as it
     * was.
     */
    fun trim(file: File, limit: Long = 300_000, keep: Int = 120_000) {
        if (!file.exists() || file.length() <= limit) return
        runCatching {
            file.writeText(readTail(file, keep))
        }
    }

    fun readTail(file: File, bytes: Int): String {
        if (!file.exists()) return ""
        RandomAccessFile(file, "r").use { raf ->
            val start = (raf.length() - bytes).coerceAtLeast(0)
            raf.seek(start)
            // The length is at most bytes, so the Int conversion cannot overflow.
            val data = ByteArray((raf.length() - start).toInt())
            raf.readFully(data)
            // When reading starts mid-file, the first line may be partial or split inside a UTF-8
            // character, so it is dropped. Text with no newline is kept whole.
            return String(data, Charsets.UTF_8).let { if (start > 0) it.substringAfter('\n', it) else it }
        }
    }

    fun logcat(): String {
        return runCatching {
            // -d dumps and exits instead of streaming. --pid limits the output to this process.
            // Merging stderr means error text is read along with the log.
            val process = ProcessBuilder(
                "logcat", "-d", "-v", "threadtime", "-t", LOGCAT_LINES.toString(),
                "--pid=${android.os.Process.myPid()}"
            ).redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().filterNot { isNoise(it) }.joinToString("\n")
            }
            process.waitFor()
            // The tail cut can start mid-line, so the text up to the first newline is discarded,
            // just as in readTail.
            if (text.length > APP_LOG_CHARS) text.takeLast(APP_LOG_CHARS).substringAfter('\n') else text
        }.getOrDefault("")
    }

    /**
     * Parses threadtime lines such as "date time pid tid level tag:". Group 1 is the level letter
     * and group 2 is the tag.
     */
    private val logcatTag = Regex("^\\S+\\s+\\S+\\s+\\d+\\s+\\d+\\s+([VDIWEF])\\s+([^:]+?)\\s*:")

    // UI and system chatter unrelated to the tunnel. Errors/fatals always pass through.
    private val noiseTags = setOf(
        "EGL_emulation", "Choreographer", "AutofillManager", "TrafficStats", "ProfileInstaller",
        "ImeTracker", "WindowOnBackDispatcher", "View", "ViewRootImpl", "InsetsController",
        "InsetsSourceConsumer", "OpenGLRenderer", "InputMethodManager", "InputMethodManager_LC",
        "HWUI", "Gralloc4", "BLASTBufferQueue", "VRI", "AssistStructure", "RemoteInputConnectionImpl",
        "InteractionJankMonitor", "CompatChangeReporter", "nativeloader", "ziparchive", "ActivityThread",
        "ApplicationLoaders", "GraphicsEnvironment", "DesktopModeFlags", "HandWritingStubImpl",
        "SurfaceComposerClient", "FrameEvents", "ScrollIdentify", "cr_", "chromium"
    )

    private fun isNoise(line: String): Boolean {
        // Lines that do not match the threadtime layout, such as continuation lines, are always
        // kept.
        val m = logcatTag.find(line) ?: return false
        if (m.groupValues[1] == "E" || m.groupValues[1] == "F") return false
        val tag = m.groupValues[2].trim()
        // Any tag starting with "cr_" is dropped, not only the exact entry in the set.
        return tag in noiseTags || tag.startsWith("cr_")
    }

    /**
     * Builds new objects and arrays and leaves the input tree unmodified. Numbers, booleans and
     * null pass through as they are.
     */
    fun sanitize(element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { out ->
            for ((key, value) in element.asJsonObject.entrySet()) {
                // Only primitive values are masked. An object or array under a secret key is
                // recursed into, so its own keys and strings are still checked.
                out.add(key, if (key.lowercase(Locale.ROOT) in secretKeys && value.isJsonPrimitive) {
                    JsonPrimitive("•••")
                } else sanitize(value))
            }
        }
        element.isJsonArray -> JsonArray().also { out ->
            element.asJsonArray.forEach { out.add(sanitize(it)) }
        }
        element.isJsonPrimitive && element.asJsonPrimitive.isString -> JsonPrimitive(scrub(element.asString))
        else -> element
    }

    fun scrub(text: String): String {
        // UUIDs are replaced first, so any that sit outside links are masked before the link and
        // bearer patterns run.
        var out = text
        out = uuid.replace(out, "<uuid>")
        out = link.replace(out) { "${it.groupValues[1]}://<ключ>" }
        // Keeps the "Bearer " prefix with its original casing and replaces only the token.
        out = bearer.replace(out) { "${it.groupValues[1]}<токен>" }
        return out
    }

    /**
     * Example: null, 0 or a negative time gives JSON null. 1000 gives "1970-01-01T00:00:01Z".
     */
    fun iso(ms: Long?): JsonElement {
        if (ms == null || ms <= 0) return JsonNull.INSTANCE
        // A fresh formatter on each call means callers share no SimpleDateFormat state.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return JsonPrimitive(format.format(Date(ms)))
    }

    /**
     * Runs entirely on the IO dispatcher because it does network, file and process work.
     */
    suspend fun build(context: Context, vm: MainViewModel, api: ApiService, note: String): String = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val net = Telemetry.currentNet(appContext, true)
        // If the public IP lookup fails, the result is null and publicIp is left out of the
        // network section.
        val ip = runCatching { api.publicIp() }.getOrNull()
        val meta = JsonObject().apply {
            addProperty("platform", "android")
            add("createdAt", Diagnostics.iso(System.currentTimeMillis()))
            addProperty("appVersion", BuildConfig.VERSION_NAME)
            addProperty("appBuild", BuildConfig.VERSION_CODE)
            addProperty("package", appContext.packageName)
            addProperty("flavor", BuildConfig.FLAVOR)
            addProperty("os", Build.VERSION.RELEASE)
            addProperty("sdk", Build.VERSION.SDK_INT)
            addProperty("manufacturer", Build.MANUFACTURER)
            addProperty("model", Build.MODEL)
            addProperty("device", Build.DEVICE)
            addProperty("locale", Locale.getDefault().toLanguageTag())
            addProperty("timeZone", TimeZone.getDefault().id)
            addProperty("loggedIn", api.token != null)
        }

        val netObject = JsonObject().apply {
            addProperty("type", net.network)
            addProperty("carrier", net.carrier)
            addProperty("carrierCode", net.carrierCode)
            ip?.let { addProperty("publicIp", it) }
        }

        val snapshot = vm.diagnosticsSnapshot()
        // This object is mutated in place, so the vpn entry added to root later carries lastError
        // and whitelist.
        val vpn = snapshot.getAsJsonObject("vpn")
        vpn?.addProperty("lastError", XrayVpnService.lastError.value ?: "")
        vpn?.addProperty(
            "whitelist",
            NetMonitor.restricted.value?.let { if (it) "restricted" else "normal" } ?: NetMonitor.recentState() ?: "checking"
        )
        // Inside this initializer, api still refers to the ApiService parameter. After this line,
        // api means the resulting JsonObject.
        val api = api.diagnosticsInfo().apply {
            addProperty("remoteConfigVersion", RemoteConfig.current.version)
            add("failures", JsonArray().also { array ->
                api.recentFailures.forEach { failure ->
                    array.add(JsonObject().apply {
                        add("at", iso(failure.at))
                        addProperty("method", failure.method)
                        addProperty("path", failure.path)
                        addProperty("error", scrub(failure.error))
                    })
                }
            })
        }

        val tunnel = JsonObject().apply {
            add("recovery", TunnelJournal.snapshot(appContext))
            addProperty("running", XrayVpnService.isRunning.value)
            add("startedAt", iso(XrayVpnService.session.value))
            addProperty("lastError", XrayVpnService.lastError.value ?: "")
            val memory = Debug.MemoryInfo().also(Debug::getMemoryInfo)
            // totalPss is in kilobytes, so dividing by 102.4, rounding and dividing by 10 gives
            // megabytes to one decimal. Example: 51,200 kB gives 500, which gives 50.0 MB.
            addProperty("memoryMB", Math.round(memory.totalPss / 102.4) / 10.0)
        }

        val root = JsonObject().apply {
            addProperty("version", 1)
            // The user note is trimmed and cut to 500 characters.
            addProperty("note", note.trim().take(500))
            add("meta", meta)
            add("vpn", snapshot.get("vpn"))
            add("network", netObject)
            add("subscription", snapshot.get("subscription"))
            add("servers", snapshot.get("servers"))
            add("pingsUpdatedAt", snapshot.get("pingsUpdatedAt"))
            add("api", api)
            add("tunnel", tunnel)
            add("android", androidInfo(appContext))
            add("logs", JsonObject().apply {
                addProperty("tunnel", scrub(logcat()))
                addProperty("xray", scrub(readTail(xrayLog(appContext), XRAY_LOG_BYTES)))
            })
            // A missing file or invalid JSON yields JSON null instead of failing the report.
            add("config", runCatching { sanitize(JsonParser.parseString(lastConfig(appContext).readText())) }.getOrDefault(JsonNull.INSTANCE))
        }
        // Disabling HTML escaping keeps placeholders like <uuid> readable instead of writing them
        // as unicode escapes.
        GsonBuilder().disableHtmlEscaping().create().toJson(root)
    }

    /**
     * Each probe that is wrapped in runCatching reports null on failure. Settings values are added
     * only when they can be read, so a missing key means unset or unreadable.
     */
    private fun androidInfo(context: Context): JsonObject {
        val power = context.getSystemService(PowerManager::class.java)
        return JsonObject().apply {
            addProperty("batteryOptimizationIgnored", runCatching { power.isIgnoringBatteryOptimizations(context.packageName) }.getOrNull())
            addProperty("powerSaveMode", runCatching { power.isPowerSaveMode }.getOrNull())
            // VpnService.prepare returns null when the app already holds VPN permission.
            addProperty("vpnPermission", runCatching { VpnService.prepare(context) == null }.getOrNull())
            addProperty("notifications", runCatching { NotificationManagerCompat.from(context).areNotificationsEnabled() }.getOrNull())
            val resolver = context.contentResolver
            val alwaysOnApp = runCatching {
                Settings.Secure.getString(resolver, "always_on_vpn_app")
            }.getOrNull()
            if (alwaysOnApp != null) addProperty("alwaysOnVpnApp", alwaysOnApp)
            val alwaysOnLockdown = runCatching {
                Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", 0) == 1
            }.getOrNull()
            if (alwaysOnLockdown != null) addProperty("alwaysOnLockdown", alwaysOnLockdown)
            val privateDnsMode = runCatching {
                Settings.Global.getString(resolver, "private_dns_mode")
            }.getOrNull()
            if (privateDnsMode != null) addProperty("privateDnsMode", privateDnsMode)
            val privateDnsHost = runCatching {
                Settings.Global.getString(resolver, "private_dns_specifier")
            }.getOrNull()
            if (privateDnsHost != null) addProperty("privateDnsHost", privateDnsHost)
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            addProperty("dataSaver", runCatching {
                when (connectivity.restrictBackgroundStatus) {
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "on"
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "allowed"
                    else -> "off"
                }
            }.getOrNull())
            val activityManager = context.getSystemService(ActivityManager::class.java)
            val ram = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
            // Divides by 1,048,576 (1024 × 1024) to convert bytes to whole megabytes, rounding
            // down.
            addProperty("ramAvailableMB", ram.availMem / 1_048_576)
            addProperty("ramTotalMB", ram.totalMem / 1_048_576)
            addProperty("lowMemory", ram.lowMemory)
            val installer = runCatching {
                // API 30 and newer use getInstallSourceInfo. Older releases fall back to the
                // deprecated call, and an unknown installer is reported as an empty string.
                if (Build.VERSION.SDK_INT >= 30) {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
            }.getOrNull()
            addProperty("installer", installer ?: "")
        }
    }

}

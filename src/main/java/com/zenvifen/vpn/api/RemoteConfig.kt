package com.zenvifen.vpn.api

import android.content.Context
import android.util.Log
import com.zenvifen.vpn.xray.FragmentSpec
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Tunable client behaviour delivered as a JSON tree and cached locally.
 *
 * The whole block is *advisory*: any malformed or out-of-range value falls back
 * to the field's built-in default and never throws, so a stale/garbled config
 * can't break the app.
 */
object RemoteConfig {

    private const val TAG = "RemoteConfig"

    // Plain SharedPreferences holding the raw config as a single string blob.
    private const val PREFS = "remote_config"
    private const val KEY_JSON = "json"

    /** Effective values — built-in defaults overlaid by whatever the config sent. */
    data class Values(
        // Ping probe
        val pingUrl: String = "https://www.google.com/generate_204",
        val pingFallbackUrl: String = "https://cp.cloudflare.com/generate_204",
        /** Hostnames used for link checks; 1 to 4 valid lowercase hostnames. */
        val linkCheckHosts: List<String> =
            listOf("www.gstatic.com", "cp.cloudflare.com"),
        val signalFastMs: Int = 80,
        val signalMediumMs: Int = 140,
        val pingRefreshMinutes: Int = 3,
        val netSampleMinutes: Int = 1,

        // Auto block
        val autoExcludedCountries: Set<String> = setOf("RU"),
        val priorityNormalPingMs: Int = 140,

        // Public links
        val botUrl: String = "https://t.me/example_bot",
        val privacyUrl: String = "https://vpn.example/privacy",
        val termsUrl: String = "https://vpn.example/terms",

        // Transport
        val fragment: String = "100-200,0",

        /** 0 when the config carries no usable version. */
        val version: Long = 0L,
    )

    /**
     * The whole Values is swapped at once and never mutated, so readers on any thread see one
     * consistent snapshot.
     */
    @Volatile
    var current: Values = Values()
        private set

    @Volatile
    private var loaded = false

    /** Load the last cached blob so the client runs with its values.
     *  Safe to call repeatedly. */
    fun init(context: Context) {
        // Double-checked on the volatile flag, so only the first call reads preferences.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing key leaves current at its defaults.
            prefs.getString(KEY_JSON, null)?.let { current = parse(it) }
            loaded = true
        }
    }

    /**
     * Apply a freshly received config blob and cache it. A blob that doesn't
     * even parse as a JSON object is ignored so a single bad response can't
     * wipe good settings. Returns true if it parsed (and was stored).
     */
    fun apply(context: Context, json: String): Boolean {
        val parsed = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return false
        current = parse(parsed)
        // Marking loaded here means a later init() won't replace these fresh values with the older
        // cached blob.
        loaded = true
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_JSON, json).apply()
        return true
    }

    /**
     * The cached blob is parsed again on every cold start. If it no longer reads as an object,
     * every field reverts to its default instead of failing startup.
     */
    private fun parse(json: String): Values = runCatching { parse(JsonParser.parseString(json).asJsonObject) }
        .onFailure { Log.w(TAG, "cached config unreadable: ${it.message}") }
        .getOrDefault(Values())

    /**
     * Parse a config tree. Forgiving by design: a missing block, missing field,
     * or out-of-range number keeps that knob's built-in default rather than
     * coercing it to a garbage value.
     */
    internal fun parse(root: JsonObject): Values {
        val defaults = Values()
        val ping = root.obj("ping")
        val auto = root.obj("auto")
        val net = root.obj("net")
        val links = root.obj("links")
        val xray = root.obj("xray")

        // fastMs/mediumMs are a pair — both must be in range AND ordered.
        // Take both or keep both defaults.
        val fast = ping?.int("fastMs")?.takeIf { it in 10..2000 }
        val medium = ping?.int("mediumMs")
        // Both values are taken only as a pair. For example, fast 100 with medium 90, or medium
        // 6000, keeps 80/140 for both, so the two thresholds can never end up inverted.
        val (fastMs, mediumMs) = if (fast != null && medium != null && medium > fast && medium <= 5000) {
            fast to medium
        } else {
            defaults.signalFastMs to defaults.signalMediumMs
        }

        // Hosts are all-or-nothing, so one bad entry keeps the defaults. Countries are filtered
        // per entry, so bad codes are dropped and an array with none valid yields an empty set. A
        // version that is missing, not a primitive or not numeric becomes 0.
        return Values(
            pingUrl = ping?.str("url")?.takeIf { isHttpsUrl(it) } ?: defaults.pingUrl,
            pingFallbackUrl = ping?.str("fallbackUrl")?.takeIf { isHttpsUrl(it) } ?: defaults.pingFallbackUrl,
            linkCheckHosts = ping?.strings("linkCheckHosts")
                ?.map { it.trim().lowercase().trimEnd('.') }
                ?.takeIf { it.size in 1..4 && it.all(HOST_REGEX::matches) }
                ?: defaults.linkCheckHosts,
            signalFastMs = fastMs,
            signalMediumMs = mediumMs,
            pingRefreshMinutes = ping?.int("refreshMinutes")?.takeIf { it in 1..60 } ?: defaults.pingRefreshMinutes,
            netSampleMinutes = net?.int("sampleMinutes")?.takeIf { it in 0..60 } ?: defaults.netSampleMinutes,
            autoExcludedCountries = auto?.strings("excludedCountries")
                ?.map { it.trim().uppercase() }
                ?.filter { COUNTRY_REGEX.matches(it) }
                ?.toSet()
                ?: defaults.autoExcludedCountries,
            priorityNormalPingMs = auto?.int("normalPingMs")?.takeIf { it in 30..2000 }
                ?: defaults.priorityNormalPingMs,
            botUrl = links?.str("bot")?.takeIf { isHttpsUrl(it) } ?: defaults.botUrl,
            privacyUrl = links?.str("privacy")?.takeIf { isHttpsUrl(it) } ?: defaults.privacyUrl,
            termsUrl = links?.str("terms")?.takeIf { isHttpsUrl(it) } ?: defaults.termsUrl,
            fragment = xray?.str("fragment")
                ?.takeIf { it.equals("off", ignoreCase = true) || FragmentSpec.parse(it) != null }
                ?: defaults.fragment,
            version = root.get("version")?.takeIf { it.isJsonPrimitive }
                ?.let { runCatching { it.asLong }.getOrNull() } ?: 0L,
        )
    }

    /**
     * Accept only HTTPS URLs with a non-empty host.
     * Built-in values remain the fallback when the value is invalid.
     */
    private fun isHttpsUrl(candidate: String): Boolean = candidate.trim()
        .toHttpUrlOrNull()
        ?.let { it.isHttps && it.host.isNotEmpty() }
        ?: false

    private fun JsonObject.obj(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()

    /**
     * Only JSON numbers count; a quoted "3" is treated as absent.
     */
    private fun JsonObject.int(key: String): Int? =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * Non-string elements are skipped rather than failing the whole list.
     */
    private fun JsonObject.strings(key: String): List<String>? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { e -> if (e.isJsonPrimitive && e.asJsonPrimitive.isString) e.asString else null }

    private val HOST_REGEX = Regex(
        "^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$",
    )
    /**
     * Matched after uppercasing, so "ru" becomes "RU".
     */
    private val COUNTRY_REGEX = Regex("^[A-Z]{2}$")
}

/*
 * Collects app telemetry in memory and mirrors it to shared preferences: ping results are folded
 * into per-hour buckets keyed by node and network context, network-state samples into per-hour
 * counters, and connection or whitelist events into a bounded list. init must run first, because
 * every record call returns early until init has stored the application context, and init reloads
 * the saved JSON only once. Record calls read a cached network description from currentNet, update
 * the collections under one lock, and write them back either on a 30-second throttle or at once.
 * take drains everything into a Batch for buildReport to serialize, and restore merges a Batch
 * back.
 */
package com.zenvifen.vpn.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.zenvifen.vpn.xray.NodeKind
import com.zenvifen.vpn.xray.XrayProfile
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Телеметрия: агрегаты пингов по часу (UTC), узлу (имя/код страны/тип)
 * и сети (тип/код+название оператора/признак whitelist), события
 * подключений и срезы наличия белых списков ("окон") + VPN вкл/выкл.
 *
 * Накапливаем локально (1 bucket на час+узел+сеть), персистим в prefs.
 * Контекст сети кэшируется, чтобы не дёргать TelephonyManager на каждый пинг.
 */
object Telemetry {
    private const val PREFS = "telemetry"
    private const val KEY_PINGS = "pings"
    private const val KEY_EVENTS = "events"
    private const val KEY_NET = "net"
    private const val KEY_WL_LAST = "wl_last"
    /**
     * Caps on the stored collections; once a cap is passed, the oldest entries are dropped, with
     * maps losing their earliest-inserted key first.
     */
    private const val MAX_PINGS = 600
    private const val MAX_EVENTS = 200
    private const val MAX_NET = 400

    /**
     * Volatile because record methods read it outside the lock; it stays null until init runs, and
     * until then every record call is a no-op.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Guards pings, events, netSamples, lastPersistAt and the loaded flag.
     */
    private val lock = Any()

    /**
     * Data class equality over all fields means one bucket per UTC hour, node and network context;
     * a change of carrier or whitelist state within the hour opens a new bucket.
     */
    data class PingKey(
        val hour: Long,
        val node: String,
        val country: String,
        val kind: String,
        val carrier: String,
        val network: String,
        val whitelist: Boolean = false
    )
    /**
     * minMs of 0 means no successful ping has been recorded yet, since successful values are
     * always at least 1.
     */
    class PingAgg(var ok: Int = 0, var fail: Int = 0, var sumMs: Long = 0, var minMs: Int = 0, var maxMs: Int = 0)

    private val pings = LinkedHashMap<PingKey, PingAgg>()
    private val events = ArrayList<JsonObject>()
    data class NetKey(val hour: Long, val network: String, val carrier: String)
    /**
     * Each sample increments exactly one of normal, restricted or offline; vpnOn counts, in
     * addition, the samples taken while the VPN was on.
     */
    class NetAgg(var normal: Int = 0, var restricted: Int = 0, var offline: Int = 0, var vpnOn: Int = 0)
    private val netSamples = LinkedHashMap<NetKey, NetAgg>()

    /** Кэш контекста сети (чтобы не дёргать TelephonyManager на каждый пинг). */
    data class Net(val network: String, val carrier: String, val carrierCode: String)
    /**
     * Cached result of currentNet, reused for NET_CACHE_MS unless a caller forces a refresh.
     */
    private var net: Net? = null
    private var netAt = 0L
    private const val NET_CACHE_MS = 20_000L
    private const val PERSIST_EVERY_MS = 30_000L

    /**
     * Starts at 0, so the first persistIfDue writes as soon as uptime exceeds PERSIST_EVERY_MS.
     */
    private var lastPersistAt = 0L
    private var loaded = false

    fun init(context: Context) {
        synchronized(lock) {
            if (loaded) return
            val app = context.applicationContext
            appContext = app
            val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Each stored section is parsed inside its own runCatching, so a corrupt section
            // leaves the others loaded.
            runCatching {
                restorePings(JsonParser.parseString(sp.getString(KEY_PINGS, "[]")).asJsonArray)
            }
            runCatching {
                JsonParser.parseString(sp.getString(KEY_EVENTS, "[]")).asJsonArray.forEach { el ->
                    if (el.isJsonObject) events.add(el.asJsonObject)
                }
            }
            runCatching {
                restoreNet(JsonParser.parseString(sp.getString(KEY_NET, "[]")).asJsonArray)
            }
            loaded = true
        }
    }

    /** ms <= 0 = фейл (timeout/error). */
    fun recordPing(node: XrayProfile, ms: Long) {
        val ctx = appContext ?: return
        val net = currentNet(ctx)
        val key = PingKey(
            hour = hourStart(System.currentTimeMillis()),
            node = node.name.take(64),
            country = node.countryCode.uppercase(),
            kind = kindName(node.kind),
            carrier = net.carrier,
            network = net.network,
            whitelist = NetMonitor.isRestrictedNow()
        )
        synchronized(lock) {
            val agg = pings.getOrPut(key) { PingAgg() }
            if (ms > 0) {
                // Latencies are clamped, so 75000 ms counts as 60000; this keeps sumMs bounded per
                // sample.
                val v = ms.coerceAtMost(60_000).toInt()
                agg.ok++; agg.sumMs += v
                // With a first success of 120 and a later one of 80, minMs goes 0 → 120 → 80.
                agg.minMs = if (agg.minMs == 0) v else minOf(agg.minMs, v)
                agg.maxMs = maxOf(agg.maxMs, v)
            } else agg.fail++
            while (pings.size > MAX_PINGS) pings.remove(pings.keys.first())
            persistIfDue(ctx)
        }
    }

    /** Срез наличия белых списков — для статистики "окон". */
    fun recordNetSample(state: String, vpnOn: Boolean) {
        val ctx = appContext ?: return
        val net = currentNet(ctx)
        // A sample taken at 7250000 ms falls in the hour key 7200000.
        val key = NetKey(hourStart(System.currentTimeMillis()), net.network, net.carrier)
        synchronized(lock) {
            val agg = netSamples.getOrPut(key) { NetAgg() }
            // Any state other than normal or restricted is counted as offline.
            when (state) { "normal" -> agg.normal++; "restricted" -> agg.restricted++ ; else -> agg.offline++ }
            if (vpnOn) agg.vpnOn++
            while (netSamples.size > MAX_NET) netSamples.remove(netSamples.keys.first())
        }
        // переход "белый список появился/исчез" -> событие
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The last whitelist state is kept in prefs, so transitions are detected across restarts;
        // offline samples never overwrite it.
        val last = sp.getString(KEY_WL_LAST, null)
        if (state == "normal" || state == "restricted") {
            if (last != state) {
                sp.edit().putString(KEY_WL_LAST, state).apply()
                // The first normal reading is stored silently, while a first restricted reading
                // emits an event; after that, every switch between normal and restricted emits
                // one.
                if (last != null || state == "restricted") {
                    recordEvent("wl", country = "", kind = null, auto = false, result = state)
                }
            }
        }
        synchronized(lock) { persistIfDue(ctx) }
    }

    fun recordEvent(
        type: String,
        country: String,
        kind: NodeKind?,
        auto: Boolean,
        result: String,
        ms: Long = 0,
        detail: String = ""
    ) {
        val ctx = appContext ?: return
        val net = currentNet(ctx)
        val obj = JsonObject().apply {
            addProperty("at", iso(System.currentTimeMillis()))
            addProperty("type", type)
            addProperty("country", country.uppercase())
            addProperty("kind", kind?.let(::kindName) ?: "")
            addProperty("auto", auto)
            addProperty("result", result)
            // Negative durations become 0 and values above 600000 become 600000.
            addProperty("ms", ms.coerceIn(0, 600_000))
            addProperty("carrier", net.carrier)
            addProperty("network", net.network)
            addProperty("detail", detail.take(200))
        }
        synchronized(lock) {
            events.add(obj)
            while (events.size > MAX_EVENTS) events.removeAt(0)
            // Unlike pings and samples, each event is written to prefs immediately rather than on
            // the throttle.
            persist(ctx)
        }
    }

    /**
     * Holds the maps and list drained by take; the maps are copies, but the PingAgg and NetAgg
     * values are the same objects that were in the accumulators.
     */
    class Batch(internal val pings: Map<PingKey, PingAgg>, internal val events: List<JsonObject>, internal val net: Map<NetKey, NetAgg> = emptyMap()) {
        val isEmpty: Boolean get() = pings.isEmpty() && events.isEmpty() && net.isEmpty()
    }

    fun take(): Batch {
        synchronized(lock) {
            // Snapshot and clear happen under one lock, so a concurrent record lands either in
            // this batch or in the next.
            val b = Batch(LinkedHashMap(pings), ArrayList(events), LinkedHashMap(netSamples))
            pings.clear(); events.clear(); netSamples.clear()
            // Persists the now-empty collections, so a restart does not reload data already handed
            // out.
            appContext?.let { persist(it) }
            return b
        }
    }

    /** Вернуть батч обратно в накопители. */
    fun restore(batch: Batch): Unit? {
        synchronized(lock) {
            batch.pings.forEach { (k, v) ->
                val a = pings.getOrPut(k) { PingAgg() }
                a.ok += v.ok; a.fail += v.fail; a.sumMs += v.sumMs
                // Zeros mean no success and are ignored: merging 0 with 95 gives 95, 120 with 95
                // gives 95, and 0 with 0 stays 0.
                a.minMs = listOf(a.minMs, v.minMs).filter { it > 0 }.minOrNull() ?: 0
                a.maxMs = maxOf(a.maxMs, v.maxMs)
            }
            // Restored events go in front of newer ones; because trimming then removes from the
            // front, restored events are the first to be dropped when the total exceeds
            // MAX_EVENTS.
            events.addAll(0, batch.events)
            while (events.size > MAX_EVENTS) events.removeAt(0)
            batch.net.forEach { (k, v) ->
                val a = netSamples.getOrPut(k) { NetAgg() }
                a.normal += v.normal; a.restricted += v.restricted; a.offline += v.offline; a.vpnOn += v.vpnOn
            }
            return appContext?.let { persist(it) }
        }
    }

    fun buildReport(context: Context, batch: Batch, hwid: String, vpnOn: Boolean, location: String, ip: String? = null, whitelist: String? = null): String {
        val appCtx = context.applicationContext
        // force skips the 20-second cache, so the report carries the network context at build
        // time.
        val net = currentNet(appCtx, force = true)
        val pkgInfo = runCatching { appCtx.packageManager.getPackageInfo(appCtx.packageName, 0) }.getOrNull()
        @Suppress("DEPRECATION")
        val versionCode = if (pkgInfo == null) 0 else
            if (Build.VERSION.SDK_INT >= 28) pkgInfo.longVersionCode.toInt() else pkgInfo.versionCode
        val language = appCtx.resources.configuration.locales[0]?.language ?: Locale.getDefault().language
        return JsonObject().apply {
            add("device", JsonObject().apply {
                addProperty("hwid", hwid)
                addProperty("appVersion", pkgInfo?.versionName ?: "")
                addProperty("appBuild", versionCode)
                addProperty("os", Build.VERSION.RELEASE ?: "")
                addProperty("sdk", Build.VERSION.SDK_INT)
                addProperty("manufacturer", Build.MANUFACTURER ?: "")
                addProperty("model", Build.MODEL ?: "")
                addProperty("locale", language)
                addProperty("carrier", net.carrier)
                addProperty("carrierCode", net.carrierCode)
                addProperty("network", net.network)
                addProperty("vpn", vpnOn)
                addProperty("location", location)
                if (!ip.isNullOrBlank()) addProperty("ip", ip)
                if (!whitelist.isNullOrBlank()) addProperty("whitelist", whitelist)
            })
            add("pings", JsonArray().apply {
                batch.pings.forEach { (k, v) -> add(pingJson(k, v)) }
            })
            add("events", JsonArray().apply { batch.events.forEach { add(it) } })
            add("net", JsonArray().apply { batch.net.forEach { (k, v) -> add(netJson(k, v)) } })
        }.toString()
    }

    fun currentNet(context: Context, force: Boolean = false): Net {
        val now = SystemClock.elapsedRealtime()
        val cached = net
        // The age is measured with elapsedRealtime, so wall-clock changes do not affect cache
        // expiry.
        if (cached != null && !force && now - netAt < NET_CACHE_MS) return cached
        val network = runCatching { networkType(context) }.getOrDefault("other")
        val tm = context.getSystemService(TelephonyManager::class.java)
        // Operator name and numeric code are trimmed and capped at 48 and 8 characters; failures
        // yield empty strings.
        val carrier = runCatching { (tm?.networkOperatorName ?: "").trim() }.getOrDefault("").take(48)
        val code = runCatching { (tm?.networkOperator ?: "").trim() }.getOrDefault("").take(8)
        return Net(network, carrier, code).also {
            net = it
            netAt = now
        }
    }

    private fun networkType(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "other"
        val active = cm.getNetworkCapabilities(cm.activeNetwork)
        // A recognised transport on the active network wins; otherwise the fallback scan below
        // runs.
        transportType(active)?.let { return it }
        // активная сеть не определилась (например, это VPN) — ищем любую не-VPN сеть с интернетом
        @Suppress("DEPRECATION")
        return cm.allNetworks
            .firstNotNullOfOrNull { network ->
                cm.getNetworkCapabilities(network)?.takeIf {
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }?.let(::transportType)
            } ?: if (cm.activeNetwork == null) "none" else "other"
    }

    /**
     * Checks run in order, so a network reporting both Wi-Fi and cellular is classed as wifi; a
     * network that has none of the three transports yields null.
     */
    private fun transportType(capabilities: NetworkCapabilities?): String? = when {
        capabilities == null -> null
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> null
    }

    private fun persistIfDue(ctx: Context) {
        // Throttles writes from the ping and sample paths to at most one per 30 seconds; callers
        // already hold the lock.
        if (SystemClock.elapsedRealtime() - lastPersistAt >= PERSIST_EVERY_MS) persist(ctx)
    }

    private fun persist(ctx: Context) {
        lastPersistAt = SystemClock.elapsedRealtime()
        val pingsArr = JsonArray().apply { pings.forEach { (k, v) -> add(pingJson(k, v)) } }
        val eventsArr = JsonArray().apply { events.forEach { add(it) } }
        val netArr = JsonArray().apply { netSamples.forEach { (k, v) -> add(netJson(k, v)) } }
        // apply() commits to memory at once and writes to disk asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PINGS, pingsArr.toString())
            .putString(KEY_EVENTS, eventsArr.toString())
            .putString(KEY_NET, netArr.toString())
            .apply()
    }

    private fun restorePings(arr: JsonArray) {
        arr.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            // Entries with a missing or unparsable hour are skipped entirely; other missing fields
            // default to empty strings or zero.
            val hourMs = runCatching { parseIso(o.get("hour").asString) }.getOrNull() ?: return@forEach
            val k = PingKey(
                hour = hourMs,
                node = o.strField("node"), country = o.strField("country"),
                kind = o.strField("kind"), carrier = o.strField("carrier"),
                network = o.strField("network"),
                whitelist = o.get("whitelist")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            )
            pings[k] = PingAgg(
                ok = o.intField("ok"), fail = o.intField("fail"),
                sumMs = o.get("sumMs")?.asLong ?: 0L,
                minMs = o.intField("minMs"), maxMs = o.intField("maxMs")
            )
        }
    }

    private fun restoreNet(arr: JsonArray) {
        arr.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            val hourMs = runCatching { parseIso(o.get("hour").asString) }.getOrNull() ?: return@forEach
            netSamples[NetKey(hourMs, o.strField("network"), o.strField("carrier"))] = NetAgg(
                normal = o.intField("normal"), restricted = o.intField("restricted"),
                offline = o.intField("offline"), vpnOn = o.intField("vpnOn")
            )
        }
    }

    /**
     * The field names here must match those read by restorePings, since persist and init
     * round-trip through this format.
     */
    private fun pingJson(k: PingKey, v: PingAgg): JsonObject = JsonObject().apply {
        addProperty("hour", iso(k.hour)); addProperty("node", k.node); addProperty("country", k.country)
        addProperty("kind", k.kind); addProperty("carrier", k.carrier); addProperty("network", k.network)
        addProperty("whitelist", k.whitelist); addProperty("ok", v.ok); addProperty("fail", v.fail)
        addProperty("sumMs", v.sumMs); addProperty("minMs", v.minMs); addProperty("maxMs", v.maxMs)
    }

    private fun netJson(k: NetKey, v: NetAgg): JsonObject = JsonObject().apply {
        addProperty("hour", iso(k.hour)); addProperty("network", k.network); addProperty("carrier", k.carrier)
        addProperty("normal", v.normal); addProperty("restricted", v.restricted)
        addProperty("offline", v.offline); addProperty("vpnOn", v.vpnOn)
    }

    private fun JsonObject.strField(key: String): String = this[key]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
    private fun JsonObject.intField(key: String): Int = this[key]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

    internal fun kindName(kind: NodeKind) = when (kind) {
        NodeKind.STANDARD -> "standard"
        NodeKind.ANTIJAM -> "antijam"
        NodeKind.GAMING -> "gaming"
    }

    /**
     * Rounds down to the start of the hour in epoch milliseconds, which is a UTC hour: 7250000
     * becomes 7200000.
     */
    private fun hourStart(ms: Long) = ms - (ms % 3_600_000L)

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe; the
     * pattern has second precision, so hour keys round-trip exactly.
     */
    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun iso(ms: Long) = isoFormat().format(Date(ms))
    private fun parseIso(s: String) = isoFormat().parse(s)!!.time
}

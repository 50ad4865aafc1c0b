/*
 * Merges the configs of up to three Xray profiles for one location into a single config that
 * load-balances between them. The first chosen profile's JSON is the base: its main outbound and
 * one standalone outbound from each other profile are copied, renumbered under a shared tag
 * prefix, and put in front of the remaining outbounds. Rules aimed at the main outbound, plus a
 * new catch-all rule, go to a leastPing balancer, and a burst observatory probes the members. When
 * parsing fails or only one member remains, the first profile's config is returned unchanged.
 */
package com.zenvifen.vpn.xray

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object LocationConfig {

    const val BALANCER_TAG = "fx-auto"
    const val DEFAULT_RULE_TAG = "fx-default"
    const val NODE_TAG_PREFIX = "fx-node-"
    const val MAX_BALANCED = 3

    /**
     * Read on each build, so the observatory uses the current ping URL.
     */
    private val probeUrl get() = XrayCore.pingUrl
    const val CONNECTIVITY_URL = "https://yandex.ru/"

    private val SERVICE_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

    fun build(nodes: List<XrayProfile>): String = build(nodes, emptyList())

    fun build(primary: List<XrayProfile>, reserve: List<XrayProfile>): String {
        // Reserve is used only when primary is empty, and then just its first entry. Example: five
        // primary profiles keep the first three; no primary and four reserve keep one, which
        // returns at the single-node check.
        val chosen = (primary.takeIf { it.isNotEmpty() } ?: reserve.take(1)).take(MAX_BALANCED)
        val first = chosen.firstOrNull()
            ?: throw IllegalArgumentException("empty location")
        if (chosen.size == 1) return first.config

        val json = parse(first.config) ?: return first.config
        val outbounds = json.getAsJsonArray("outbounds") ?: return first.config
        val all = objects(outbounds)
        // The main outbound's original tag is read before the retag, so rules can still be matched
        // against it.
        val main = primary(all) ?: return first.config
        val mainTag = tagOf(main)

        // A copy is retagged, leaving `main` itself to be excluded by identity when the other
        // outbounds are re-added.
        val members = mutableListOf<JsonObject>(main.deepCopy())
        for (node in chosen.drop(1)) {
            val single = singleOutbound(node)
            if (single != null) {
                members.add(single)
            } else {
                Log.w("LocationConfig", "${node.name}: chained outbound, left out of the balancer")
            }
        }
        // No other node contributed, so a balancer would have one member.
        if (members.size == 1) return first.config

        // The main outbound always becomes fx-node-1, which the balancer names as its fallback.
        members.forEachIndexed { index, out -> out.addProperty("tag", "$NODE_TAG_PREFIX${index + 1}") }

        val built = JsonArray()
        members.forEach { built.add(it) }
        all.filter { it !== main }.forEach { built.add(it) }
        json.add("outbounds", built)

        val routing = json.getAsJsonObject("routing") ?: JsonObject().also { json.add("routing", it) }
        val rules = JsonArray()
        // Rules that pointed at the main outbound are redirected to the balancer
        routing.getAsJsonArray("rules")?.forEach { element ->
            val rule = element as? JsonObject
            // When the main outbound had no tag, no rule is redirected.
            if (rule != null && mainTag != null && rule["outboundTag"]?.asStringOrNull() == mainTag) {
                rule.remove("outboundTag")
                rule.addProperty("balancerTag", BALANCER_TAG)
            }
            rules.add(element)
        }
        // Appended last, so earlier rules still match first and any remaining tcp or udp traffic
        // reaches the balancer.
        rules.add(JsonObject().apply {
            addProperty("type", "field")
            addProperty("ruleTag", DEFAULT_RULE_TAG)
            addProperty("network", "tcp,udp")
            addProperty("balancerTag", BALANCER_TAG)
        })
        routing.add("rules", rules)

        // Replaces any balancers already in the base config.
        routing.add("balancers", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("tag", BALANCER_TAG)
                add("selector", JsonArray().apply { add(NODE_TAG_PREFIX) })
                add("strategy", JsonObject().apply { addProperty("type", "leastPing") })
                addProperty("fallbackTag", "${NODE_TAG_PREFIX}1")
            })
        })

        // Probes every outbound whose tag starts with the node prefix, giving leastPing its
        // latency data.
        json.add("burstObservatory", JsonObject().apply {
            add("subjectSelector", JsonArray().apply { add(NODE_TAG_PREFIX) })
            add("pingConfig", JsonObject().apply {
                addProperty("destination", probeUrl)
                addProperty("connectivity", CONNECTIVITY_URL)
                addProperty("interval", "3m")
                addProperty("sampling", 2)
                addProperty("timeout", "5s")
            })
        })

        return json.toString()
    }

    /**
     * Returns a copy only when the config has exactly one non-service outbound and it does not
     * chain through another tag. Example: proxy plus freedom and blackhole is accepted, while two
     * proxies give null.
     */
    private fun singleOutbound(node: XrayProfile): JsonObject? {
        val json = parse(node.config) ?: return null
        val arr = json.getAsJsonArray("outbounds") ?: return null
        val outs = objects(arr).filter { protocolOf(it) !in SERVICE_PROTOCOLS }
        if (outs.size != 1) return null
        val out = outs.first()
        if (dependsOnOthers(out)) return null
        return out.deepCopy()
    }

    /**
     * Prefers the outbound tagged "proxy", else the first one whose protocol is not a service
     * protocol.
     */
    private fun primary(outbounds: List<JsonObject>): JsonObject? =
        outbounds.firstOrNull { tagOf(it) == "proxy" }
            ?: outbounds.firstOrNull { protocolOf(it) !in SERVICE_PROTOCOLS }

    private fun dependsOnOthers(out: JsonObject): Boolean {
        val stream = out.getAsJsonObject("streamSettings")
        if (stream?.getAsJsonObject("sockopt")?.has("dialerProxy") == true) return true
        if (out.getAsJsonObject("proxySettings")?.has("tag") == true) return true
        return false
    }

    /**
     * Malformed JSON or a non-object root yields null.
     */
    private fun parse(config: String): JsonObject? =
        runCatching { JsonParser.parseString(config).asJsonObject }.getOrNull()

    private fun objects(arr: JsonArray): List<JsonObject> =
        arr.mapNotNull { it as? JsonObject }

    private fun tagOf(obj: JsonObject): String? = obj["tag"]?.asStringOrNull()

    private fun protocolOf(obj: JsonObject): String? = obj["protocol"]?.asStringOrNull()

    /**
     * Objects, arrays and JSON null yield null instead of throwing.
     */
    private fun JsonElement.asStringOrNull(): String? =
        if (isJsonPrimitive) asString else null
}

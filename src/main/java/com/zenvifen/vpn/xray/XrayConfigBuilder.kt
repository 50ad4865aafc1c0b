/*
 * Turns an Xray JSON profile into a config for a tun-based VPN session, or into a leaner config
 * for delay tests. buildForTunnel works on a parsed copy of the profile. It moves the chosen proxy
 * outbound to the front and replaces every inbound with one tun inbound. It then rewrites rules
 * that named the old inbounds, puts a LAN-direct rule first, and inserts the site rule and then
 * the probe rule right after it. Last come log, sockopt, fragmentation and stats settings. Because
 * each insertion lands at index 1, the final order starts LAN, probe, site. debugLogLevel is
 * shared state that normalizeCommon reads on every build.
 */
package com.zenvifen.vpn.xray

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object XrayConfigBuilder {

    /**
     * Tag of the single inbound that buildForTunnel leaves; retargetInboundRules also writes it
     * into rules that named a socks, http or mixed inbound.
     */
    const val TUN_TAG = "tun"
    /**
     * Tag of the freedom outbound appended by addLanBypass; it is the target for LAN ranges,
     * excluded sites and the catch-all direct rule.
     */
    const val LAN_DIRECT_TAG = "fx-lan-direct"

    /**
     * Tag given to the first outbound by proxyOutboundTag when no outbound is tagged "proxy" and
     * the first one has no tag.
     */
    private const val PROXY_FALLBACK_TAG = "fx-proxy"
    /**
     * Rules that named inbounds with these protocols are moved to the tun inbound; rules naming
     * inbounds with other tags lose those tags.
     */
    private val PROXY_INBOUND_PROTOCOLS = setOf("socks", "http", "mixed")

    /**
     * Private, link-local, carrier-grade NAT, IPv6 unique-local and IPv6 link-local ranges, all
     * routed to LAN_DIRECT_TAG.
     */
    private val LAN_CIDRS = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16",
        "100.64.0.0/10", "fc00::/7", "fe80::/10"
    )

    /**
     * Template used when no profile inbound has sniffing; withRequiredSniffing hands out a deep
     * copy, so this shared instance is never edited.
     */
    private val DEFAULT_SNIFFING = JsonObject().apply {
        addProperty("enabled", true)
        addProperty("metadataOnly", false)
        add("destOverride", JsonArray().apply {
            add("http"); add("tls"); add("quic")
        })
    }

    /**
     * Positive tcpUserTimeout values below this are raised to it; zero and negative values are
     * left as they are.
     */
    private const val MIN_TCP_USER_TIMEOUT_MS = 15_000

    /**
     * Volatile so a level set on one thread is seen by builds on other threads; null falls back to
     * "warning".
     */
    @Volatile
    var debugLogLevel: String? = null

    /**
     * Returns the tunnel config as a JSON string. siteMode is compared only with "INCLUDE"; any
     * other value acts as exclude.
     */
    fun buildForTunnel(
        profileConfig: String,
        mtu: Int,
        siteMode: String = "EXCLUDE",
        siteRules: List<SiteRule> = emptyList(),
        appsIncluded: Boolean = false,
        fragment: FragmentPlan? = FragmentPlan.current(),
    ): String {
        val config = parse(profileConfig)
        // This runs first so that when proxyOutboundTag later falls back to the first outbound, it
        // gets the chosen proxy.
        proxyFirst(config)

        // Read before the inbounds are replaced, because their sniffing settings and tags are
        // needed below.
        val originalInbounds = config.getAsJsonArray("inbounds")
        val tun = JsonObject().apply {
            addProperty("tag", TUN_TAG)
            addProperty("protocol", "tun")
            add("settings", JsonObject().apply {
                addProperty("name", "xray0")
                addProperty("mtu", mtu)
            })
            add("sniffing", withRequiredSniffing(firstSniffing(originalInbounds)))
        }
        config.add("inbounds", JsonArray().apply { add(tun) })

        val originalInboundObjects = originalInbounds
            ?.mapNotNull { it.asObjectOrNull() }
            ?: emptyList()
        // Example: inbounds socks "in-socks" and dokodemo-door "dns-in" give proxy tags {in-socks}
        // and removed tags {dns-in}.
        val proxyInboundTags = originalInboundObjects
            .filter { it.get("protocol")?.asString in PROXY_INBOUND_PROTOCOLS }
            .mapNotNull { it.get("tag")?.asString }
            .toSet()
        val originalInboundTags = originalInboundObjects
            .mapNotNull { it.get("tag")?.asString }
            .toSet()
        retargetInboundRules(
            config = config,
            proxyInboundTags = proxyInboundTags,
            removedInboundTags = originalInboundTags - proxyInboundTags,
        )

        addLanBypass(config)
        addSiteRouting(config, siteMode, siteRules, appsIncluded)
        addProbeRule(config)
        normalizeCommon(config, fragment)
        enableStats(config)
        // This overrides whatever domainStrategy the profile had.
        config.getAsJsonObject("routing")?.addProperty("domainStrategy", "AsIs")
        return config.toString()
    }

    /**
     * Example: [freedom "direct", blackhole "block", untagged vless] has no "proxy" tag, so index
     * 2 is chosen and the array becomes [vless, direct, block].
     */
    private fun proxyFirst(config: JsonObject) {
        val outbounds = config.getAsJsonArray("outbounds") ?: return
        // An outbound tagged "proxy" wins.
        val firstProxy = outbounds.indexOfFirst {
            it.asObjectOrNull()?.get("tag")?.asString == "proxy"
        }.takeIf { it >= 0 } ?: outbounds.indexOfFirst { element ->
            val outbound = element.asObjectOrNull()
            // Otherwise the first object whose protocol is missing or not one of these four is
            // chosen.
            outbound != null && outbound.get("protocol")?.asString !in setOf(
                "freedom", "blackhole", "dns", "loopback"
            )
        }
        // A result of -1 (nothing found) or 0 (already first) leaves the array unchanged.
        if (firstProxy <= 0) return

        // Removing the element and re-adding the rest keeps the relative order of the other
        // outbounds.
        val selected = outbounds.remove(firstProxy)
        val reordered = JsonArray().apply {
            add(selected)
            outbounds.forEach { add(it) }
        }
        config.add("outbounds", reordered)
    }

    /**
     * This keeps the profile's routing and skips stats; only an outbound tagged "proxy" is moved
     * to the front, with no protocol-based fallback.
     */
    fun buildForDelayTest(
        profileConfig: String,
        fragment: FragmentPlan? = FragmentPlan.current(),
    ): String {
        val config = parse(profileConfig)
        config.remove("inbounds")

        val outbounds = config.getAsJsonArray("outbounds")
        val firstProxy = outbounds?.indexOfFirst {
            it.asObjectOrNull()?.get("tag")?.asString == "proxy"
        } ?: -1
        if (outbounds != null && firstProxy > 0) {
            val selected = outbounds.remove(firstProxy)
            val reordered = JsonArray().apply {
                add(selected)
                outbounds.forEach { add(it) }
            }
            config.add("outbounds", reordered)
        }
        normalizeCommon(config, fragment)
        return config.toString()
    }

    /**
     * Throws if the text is not a JSON object; endpoints wraps this call in runCatching for that
     * reason.
     */
    private fun parse(profileConfig: String): JsonObject =
        JsonParser.parseString(profileConfig).asJsonObject.deepCopy()

    /**
     * The log object is always replaced, with access logging off. The api, metrics and reverse
     * sections are dropped.
     */
    private fun normalizeCommon(config: JsonObject, fragment: FragmentPlan?) {
        config.remove("remarks")
        config.remove("meta")
        config.add(
            "log",
            JsonObject().apply {
                addProperty("loglevel", debugLogLevel ?: "warning")
                addProperty("access", "none")
            },
        )
        config.remove("api")
        config.remove("metrics")
        config.remove("reverse")

        tuneSockopt(config)
        fragment?.let { addFragment(config, it) }
    }

    // Фрагментация TLS ClientHello через finalmask для TCP/raw outbound'ов с TLS или REALITY,
    // если план применим к endpoint'у. Outbound'ы с уже заданным finalmask или
    // sockopt.dialerProxy не трогаются.
    private fun addFragment(config: JsonObject, plan: FragmentPlan) {
        val spec = plan.spec
        config.getAsJsonArray("outbounds")?.forEach { element ->
            val outbound = element.asObjectOrNull() ?: return@forEach
            if (outbound.get("protocol")?.asString !in FRAGMENT_PROTOCOLS) return@forEach
            val endpoint = endpointOf(outbound) ?: return@forEach
            if (!plan.appliesTo(endpoint)) return@forEach
            val stream = outbound.getAsJsonObject("streamSettings") ?: return@forEach
            if (stream.get("security")?.asString !in setOf("tls", "reality")) return@forEach
            // A missing network counts as "tcp", because the elvis operator binds tighter than
            // !in.
            if (stream.get("network")?.asString ?: "tcp" !in setOf("tcp", "raw")) return@forEach
            if (stream.has("finalmask")) return@forEach
            val dialerProxy = stream.getAsJsonObject("sockopt")
                ?.takeIf { it.has("dialerProxy") }
            if (dialerProxy != null) return@forEach

            // Adds one TCP fragment mask for "tlshello" packets, with length and delay taken from
            // the plan's spec.
            stream.add("finalmask", JsonObject().apply {
                add("tcp", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("type", "fragment")
                        add("settings", JsonObject().apply {
                            addProperty("packets", "tlshello")
                            addProperty("length", spec.length)
                            addProperty("delay", spec.delay)
                        })
                    })
                })
            })
        }
    }

    // Идентификаторы endpoint'ов фрагментируемых outbound'ов ("sni:<имя>" или "<адрес>:<порт>").
    fun endpoints(profileConfig: String): Set<String> {
        // Unparseable input gives an empty set. Outbounds whose protocol is not vless, vmess or
        // trojan are skipped, and equal identifiers collapse into one.
        val config = runCatching { parse(profileConfig) }.getOrNull() ?: return emptySet()
        return config.getAsJsonArray("outbounds")
            ?.mapNotNull { element ->
                element.asObjectOrNull()
                    ?.takeIf { it.get("protocol")?.asString in FRAGMENT_PROTOCOLS }
            }
            ?.mapNotNull { endpointOf(it) }
            ?.toSet()
            .orEmpty()
    }

    /**
     * realitySettings is checked before tlsSettings, and only the first present object is read.
     * Example: no serverName and vnext [{address:"Example.COM", port:443}] gives
     * "example.com:443". Without vnext or servers, address and port are read from settings itself.
     */
    private fun endpointOf(outbound: JsonObject): String? {
        outbound.getAsJsonObject("streamSettings")?.let { stream ->
            val security = stream.getAsJsonObject("realitySettings")
                ?: stream.getAsJsonObject("tlsSettings")
            val sni = security
                ?.get("serverName")
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.trim()
                ?.lowercase()
            if (!sni.isNullOrEmpty()) return "sni:$sni"
        }

        val settings = outbound.getAsJsonObject("settings") ?: return null
        val endpoint = settings.getAsJsonArray("vnext")
            ?.firstOrNull()
            ?.asObjectOrNull()
            ?: settings.getAsJsonArray("servers")
                ?.firstOrNull()
                ?.asObjectOrNull()
            ?: settings
        val address = endpoint.get("address")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.lowercase()
            ?: return null
        val port = endpoint.get("port")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?: return null
        return "$address:$port"
    }

    /**
     * tcpFastOpen is removed from every outbound's sockopt. Example: tcpUserTimeout 5000 becomes
     * 15000, while 0 and 20000 stay as they are.
     */
    private fun tuneSockopt(config: JsonObject) {
        val outbounds = config.getAsJsonArray("outbounds") ?: return
        outbounds.forEach { element ->
            val sockopt = element.asObjectOrNull()
                ?.getAsJsonObject("streamSettings")
                ?.getAsJsonObject("sockopt")
                ?: return@forEach
            sockopt.remove("tcpFastOpen")
            val timeout = sockopt.get("tcpUserTimeout")
                ?.takeIf { it.isJsonPrimitive }
                ?.asInt
            // Слишком малый положительный tcpUserTimeout поднимается до минимума.
            if (timeout != null && timeout in 1 until MIN_TCP_USER_TIMEOUT_MS) {
                sockopt.addProperty("tcpUserTimeout", MIN_TCP_USER_TIMEOUT_MS)
            }
        }
    }

    /**
     * Any stats object is reset to empty. Policy, system, levels and level "0" are created only
     * when missing, and uplinkOnly is set only when absent.
     */
    private fun enableStats(config: JsonObject) {
        config.add("stats", JsonObject())
        val policy = config.getAsJsonObject("policy") ?: JsonObject().also {
            config.add("policy", it)
        }
        val system = policy.getAsJsonObject("system") ?: JsonObject().also {
            policy.add("system", it)
        }
        system.addProperty("statsOutboundUplink", true)
        system.addProperty("statsOutboundDownlink", true)
        val levels = policy.getAsJsonObject("levels") ?: JsonObject().also {
            policy.add("levels", it)
        }
        val level0 = levels.getAsJsonObject("0") ?: JsonObject().also {
            levels.add("0", it)
        }
        if (!level0.has("uplinkOnly")) level0.addProperty("uplinkOnly", 0)
    }

    // Локальные и частные диапазоны направляются напрямую, первым правилом.
    private fun addLanBypass(config: JsonObject) {
        // The outbound is appended at the end, so it never becomes the first outbound.
        val outbounds = config.getAsJsonArray("outbounds") ?: JsonArray().also {
            config.add("outbounds", it)
        }
        outbounds.add(
            JsonObject().apply {
                addProperty("tag", LAN_DIRECT_TAG)
                addProperty("protocol", "freedom")
            }
        )

        val routing = config.getAsJsonObject("routing") ?: JsonObject().also {
            config.add("routing", it)
        }
        // A missing rules array is treated as empty, so the LAN rule is then the only rule.
        val originalRules = routing.getAsJsonArray("rules") ?: JsonArray()
        val lanRule = JsonObject().apply {
            addProperty("type", "field")
            add("ip", JsonArray().apply { LAN_CIDRS.forEach { add(it) } })
            addProperty("outboundTag", LAN_DIRECT_TAG)
        }
        val rules = JsonArray().apply {
            add(lanRule)
            originalRules.forEach { add(it) }
        }
        routing.add("rules", rules)
    }

    /**
     * Returns without changes when no enabled rule yields a domain, when routing is absent, or
     * when there is no fx-auto balancer and no proxy tag can be found. In exclude mode, sites go
     * to LAN_DIRECT_TAG. In include mode, they go to the fx-auto balancer if it exists, else to
     * the proxy outbound.
     */
    private fun addSiteRouting(
        config: JsonObject,
        mode: String,
        rules: List<SiteRule>,
        appsIncluded: Boolean,
    ) {
        val domains = rules.filter { it.on }
            .mapNotNull { SiteRules.toXrayDomain(it.v) }
            .distinct()
            .toMutableList()
        if (domains.isEmpty()) return

        val routing = config.getAsJsonObject("routing") ?: return
        val existingRules = routing.getAsJsonArray("rules") ?: JsonArray()
        val include = mode == "INCLUDE"
        val balancerMode = routing.getAsJsonArray("balancers")
            ?.any { it.asObjectOrNull()?.get("tag")?.asString == "fx-auto" } == true
        // When sites are included but apps are not, rules with ruleTag "fx-default" are dropped.
        // Port-53 traffic then follows the proxy, and a final tcp,udp rule sends everything else
        // direct.
        val androidDnsExclude = include && !appsIncluded
        if (include) {
            // В режиме INCLUDE этот домен тоже идёт по правилу выбранных сайтов.
            domains += "full:cloudflare-ech.com"
        }
        // When a balancer exists, no outbound tag is needed; otherwise proxyOutboundTag may also
        // tag the first outbound with fx-proxy.
        val defaultOutbound = if (balancerMode) null else proxyOutboundTag(config) ?: return
        val siteRule = JsonObject().apply {
            addProperty("type", "field")
            add("domain", JsonArray().apply { domains.forEach { add(it) } })
            if (!include) addProperty("outboundTag", LAN_DIRECT_TAG)
            else if (balancerMode) addProperty("balancerTag", "fx-auto")
            else addProperty("outboundTag", defaultOutbound)
        }

        // The site rule goes right after the first kept rule, which is the LAN rule when
        // addLanBypass has run. Example: [lan, A, B] becomes [lan, site, A, B].
        val rewritten = JsonArray()
        existingRules.forEachIndexed { index, rule ->
            if (!androidDnsExclude || rule.asObjectOrNull()?.get("ruleTag")?.asString != "fx-default") {
                rewritten.add(rule)
                if (index == 0) rewritten.add(siteRule)
            }
        }
        if (existingRules.size() == 0) rewritten.add(siteRule)

        // Только выбранные сайты через прокси: DNS (порт 53) тоже через прокси,
        // весь остальной трафик напрямую.
        if (androidDnsExclude) {
            rewritten.add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("port", "53")
                if (balancerMode) addProperty("balancerTag", "fx-auto")
                else addProperty("outboundTag", defaultOutbound)
            })
            rewritten.add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("network", "tcp,udp")
                addProperty("outboundTag", LAN_DIRECT_TAG)
            })
        }
        routing.add("rules", rewritten)
    }

    /**
     * Prefers "proxy". Otherwise it returns the first outbound's tag, writing fx-proxy into it
     * when it has none. Returns null when there are no outbounds or the first entry is not an
     * object.
     */
    private fun proxyOutboundTag(config: JsonObject): String? {
        val outbounds = config.getAsJsonArray("outbounds") ?: return null
        val existing = outbounds.mapNotNull { it.asObjectOrNull()?.get("tag")?.asString }.toSet()
        if ("proxy" in existing) return "proxy"

        return outbounds.firstOrNull()
            ?.asObjectOrNull()
            ?.also { outbound ->
                if (outbound.get("tag") == null) {
                    outbound.addProperty("tag", PROXY_FALLBACK_TAG)
                }
            }
            ?.get("tag")
            ?.asString
    }

    /**
     * Example: inboundTag ["in-socks","dns-in","api"] becomes ["tun","api"], and a rule with only
     * ["dns-in"] is removed. Tags that are not strings are dropped, and rules without an
     * inboundTag array are kept as they are.
     */
    private fun retargetInboundRules(
        config: JsonObject,
        proxyInboundTags: Set<String>,
        removedInboundTags: Set<String>,
    ) {
        if (proxyInboundTags.isEmpty() && removedInboundTags.isEmpty()) return

        val routing = config.getAsJsonObject("routing") ?: return
        val originalRules = routing.getAsJsonArray("rules") ?: return
        val rewritten = JsonArray()
        originalRules.forEach { element ->
            val rule = element.asObjectOrNull()
            val inboundTag = rule?.getAsJsonArray("inboundTag")
            if (rule == null || inboundTag == null) {
                rewritten.add(element)
                return@forEach
            }

            val tags = inboundTag
                .mapNotNull { runCatching { it.asString }.getOrNull() }
                .mapNotNull { tag ->
                    when {
                        tag in proxyInboundTags -> TUN_TAG
                        tag in removedInboundTags -> null
                        else -> tag
                    }
                }
                .distinct()
            // A rule left with no tags is not copied into the new list, so it disappears from
            // routing.
            if (tags.isNotEmpty()) {
                rule.add("inboundTag", JsonArray().apply { tags.forEach { add(it) } })
                rewritten.add(rule)
            }
        }
        routing.add("rules", rewritten)
    }

    /**
     * Edits and returns the given object, which is a copy from firstSniffing. Example:
     * destOverride ["fakedns","tls"] becomes ["fakedns","tls","http","quic"].
     */
    private fun withRequiredSniffing(panel: JsonObject?): JsonObject {
        if (panel == null) return DEFAULT_SNIFFING.deepCopy()
        panel.addProperty("enabled", true)
        panel.addProperty("metadataOnly", false)
        val existing = panel.getAsJsonArray("destOverride")
            ?.mapNotNull { runCatching { it.asString }.getOrNull() }
            .orEmpty()
        val merged = (existing + listOf("http", "tls", "quic")).distinct()
        panel.add("destOverride", JsonArray().apply { merged.forEach { add(it) } })
        return panel
    }

    // Хосты проверки связи (XrayCore.linkCheckHosts) направляются через балансировщик fx-auto,
    // если он есть, иначе через прокси-outbound.
    private fun addProbeRule(config: JsonObject) {
        val routing = config.getAsJsonObject("routing") ?: return
        // No rule is added when routing or its rules array is missing.
        val existingRules = routing.getAsJsonArray("rules") ?: return
        val hasBalancer = routing.getAsJsonArray("balancers")
            ?.any { it.asObjectOrNull()?.get("tag")?.asString == "fx-auto" } == true
        val rule = JsonObject().apply {
            addProperty("type", "field")
            add("domain", JsonArray().apply {
                XrayCore.linkCheckHosts.forEach { host -> add("full:$host") }
            })
            if (hasBalancer) addProperty("balancerTag", "fx-auto")
            else addProperty("outboundTag", proxyOutboundTag(config) ?: return)
        }
        val rewritten = JsonArray()
        // Runs after addSiteRouting, so the probe rule takes index 1 and pushes the site rule to
        // index 2, right after the LAN rule.
        existingRules.forEachIndexed { index, existingRule ->
            rewritten.add(existingRule)
            if (index == 0) rewritten.add(rule)
        }
        if (existingRules.size() == 0) rewritten.add(rule)
        routing.add("rules", rewritten)
    }

    /**
     * Takes sniffing from the first inbound that has an object there, copied so
     * withRequiredSniffing can edit it freely.
     */
    private fun firstSniffing(inbounds: JsonArray?): JsonObject? =
        inbounds
            ?.firstNotNullOfOrNull { it.asObjectOrNull()?.getAsJsonObject("sniffing") }
            ?.deepCopy()

    private fun JsonElement.asObjectOrNull(): JsonObject? =
        if (isJsonObject) asJsonObject else null

    /**
     * Only outbounds with these protocols get fragmentation or appear in endpoints.
     */
    private val FRAGMENT_PROTOCOLS = setOf("vless", "vmess", "trojan")
}

/*
 * Turns a subscription body into Xray profiles plus a list of placeholder notices. The body can be
 * a JSON config, a JSON array of configs, or share links, and the links may be base64-encoded.
 * parse tries the JSON path first and falls back to link parsing. Each link goes through its
 * scheme's parser into one "proxy" outbound, which wrapOutbound then turns into a full config.
 * Both paths feed a single ProfilesBuilder, which assigns collision-free ids, takes a country code
 * from flag emoji and classifies each node as antijam, gaming or standard. Nodes with a
 * placeholder address or a port of 1 or less become notices instead of profiles.
 */
package com.zenvifen.vpn.xray

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

/**
 * Parses subscription payloads into complete Xray configs.
 *
 * Every stored profile is an *entire* JSON config.
 */
object SubscriptionParser {

    /** Accepts a subscription body and returns ready-to-use profiles. */
    fun parse(raw: String): ParsedSubscription {
        // The BOM is removed so that the bracket check below and base64 decoding see the payload's
        // real first character.
        var text = raw.trim().removePrefix("\uFEFF")
        // Blank input yields no profiles and no notices, without any parsing.
        if (text.isEmpty()) return ParsedSubscription(emptyList(), emptyList())

        // Text that looks like JSON is tried as JSON, and any exception drops through to link
        // parsing. Because parseJson catches errors for each config, in practice only malformed
        // JSON itself causes the fallback.
        if (text.startsWith("[") || text.startsWith("{")) {
            runCatching { parseJson(JsonParser.parseString(text)) }
                .onSuccess { return it }
        }

        // Base64 decoding is attempted only when no scheme separator is present. If the text
        // contains a non-base64 character, decodeBase64 returns null and the text is parsed as it
        // is.
        if ("://" !in text) decodeBase64(text)?.let { text = it }
        return parseLinks(text)
    }

    /** Server addresses that mark a node as a placeholder rather than a real endpoint. */
    private val PLACEHOLDER_ADDRESSES = setOf("0.0.0.0", "", "::", "")

    private fun parseJson(root: JsonElement): ParsedSubscription {
        val configs = when {
            // Array elements that are not objects are ignored silently.
            root.isJsonArray -> root.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
            root.isJsonObject -> listOf(root.asJsonObject)
            else -> emptyList()
        }
        val builder = ProfilesBuilder()
        for (config in configs) {
            // Each config runs in its own runCatching, so one malformed config is skipped without
            // losing the others, and return@runCatching ends only the current config.
            runCatching {
                val outbounds = config.getAsJsonArray("outbounds") ?: return@runCatching
                if (outbounds.size() == 0) return@runCatching

                // A missing or non-primitive "remarks" becomes an empty name, which
                // ProfilesBuilder.add later replaces with "Server N".
                val name = config.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

                // Placeholders are reported as notices; virtual configs are skipped.
                val outbound = primaryOutbound(outbounds)
                // The placeholder check runs before the virtual check, so a balancer config whose
                // primary outbound is a placeholder still produces a notice.
                if (isPlaceholder(outbound)) {
                    builder.notice(name)
                    return@runCatching
                }

                if (isVirtual(config)) {
                    return@runCatching
                }

                // The whole config is stored verbatim. The protocol comes from the primary
                // outbound and may be null when no outbound object exists.
                builder.add(name, config.toString(), outbound?.protocolName(), HostMeta.of(config))
            }
        }
        return builder.build()
    }

    /**
     * Prefers the outbound tagged "proxy" and otherwise takes the first object entry. It returns
     * null when the array holds no objects, in which case isPlaceholder returns false.
     */
    private fun primaryOutbound(outbounds: JsonArray): JsonObject? {
        val candidates = outbounds.filter { it.isJsonObject }.map { it.asJsonObject }
        return candidates.firstOrNull { it.get("tag")?.takeIf { t -> t.isJsonPrimitive }?.asString == "proxy" }
            ?: candidates.firstOrNull()
    }

    /**
     * A config is "virtual" when its routing defines balancers or it runs
     * an observatory.
     */
    internal fun isVirtual(config: JsonObject): Boolean {
        val balancers = config.getAsJsonObject("routing")?.getAsJsonArray("balancers")
        // An empty balancers array does not make a config virtual.
        if (balancers != null && balancers.size() > 0) return true
        return config.has("observatory") || config.has("burstObservatory")
    }

    private fun JsonObject.protocolName(): String? =
        get("protocol")?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A node is a placeholder when its first vnext/servers entry (or the
     * flat settings) names a placeholder address or a port of 1 or less.
     */
    private fun isPlaceholder(outbound: JsonObject?): Boolean {
        // An outbound without a settings object is never treated as a placeholder.
        val settings = outbound?.getAsJsonObject("settings") ?: return false
        // The first vnext entry (vless/vmess layout) or servers entry (trojan/shadowsocks layout)
        // is checked; when neither exists, the flat settings object itself is used.
        val server = settings.getAsJsonArray("vnext")?.firstOrNull()?.asJsonObject
            ?: settings.getAsJsonArray("servers")?.firstOrNull()?.asJsonObject
            ?: settings

        // Without an address string the node counts as real, whatever its port.
        val address = server.get("address")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        // A missing or non-numeric port becomes 0 and so counts as a placeholder; for example,
        // "port": "abc" makes asInt throw, giving 0.
        val port = runCatching { server.get("port")?.asInt }.getOrNull() ?: 0
        return address in PLACEHOLDER_ADDRESSES || port <= 1
    }

    private fun parseLinks(text: String): ParsedSubscription {
        val builder = ProfilesBuilder()
        // Lines that fail to parse or use an unknown scheme (parseLink returns null) are dropped
        // without any notice.
        val result = text.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .mapNotNull { runCatching { parseLink(it) }.getOrNull() }
        for ((name, outbound) in result) {
            if (isPlaceholder(outbound)) {
                builder.notice(name)
                continue
            }
            // No HostMeta is passed here, so the node kind and country come only from the remarks
            // and the protocol.
            builder.add(name, wrapOutbound(outbound).toString(), outbound.protocolName())
        }
        return builder.build()
    }

    /** Collects profiles with unique ids while remembering country + antijam. */
    private class ProfilesBuilder {
        private val profiles = mutableListOf<XrayProfile>()
        private val notices = mutableListOf<String>()
        /**
         * Ids already handed out within this builder; uniqueId relies on this set to resolve hash
         * collisions.
         */
        private val usedIds = mutableSetOf<Int>()

        fun notice(remarks: String) {
            // Blank remarks produce no notice at all.
            if (remarks.isNotBlank()) notices += displayNameOf(remarks)
        }

        fun add(remarks: String, config: String, protocol: String?, meta: HostMeta? = null) {
            // The fallback number counts the profiles added so far, so an unnamed node added after
            // two others is named "Server 3".
            val name = remarks.ifBlank { "Server ${profiles.size + 1}" }
            // A kind from HostMeta overrides the heuristics. Among the heuristics the whitelist
            // test runs first, so a remark matching both patterns becomes ANTIJAM.
            val kind = meta?.kind ?: when {
                isWhitelistRemark(name) -> NodeKind.ANTIJAM
                isGaming(name, protocol) -> NodeKind.GAMING
                else -> NodeKind.STANDARD
            }
            // Both booleans come from one kind, so at most one of them is true; the country from
            // meta takes precedence over the flag emoji.
            profiles += XrayProfile(
                uniqueId(name),
                displayNameOf(name),
                meta?.country ?: countryCodeOf(name),
                name,
                config,
                kind == NodeKind.ANTIJAM,
                kind == NodeKind.GAMING,
                meta?.priority ?: 0,
                meta?.city,
                meta?.host,
            )
        }

        /**
         * Hashes the name into a positive Int and retries with "#1", "#2" and so on until the
         * value is unused. For example, two nodes named "DE" get the hashes of "DE" and "DE#1".
         * Ids therefore depend on both the names and the order of insertion.
         */
        private fun uniqueId(remarks: String): Int {
            var attempt = 0
            while (true) {
                // Masking with 0x7fffffff clears the sign bit, and coerceAtLeast(1) keeps 0 out of
                // the id space.
                val candidate = ((if (attempt == 0) remarks else "$remarks#$attempt")
                    .hashCode() and 0x7fffffff).coerceAtLeast(1)
                if (usedIds.add(candidate)) return candidate
                attempt++
            }
        }

        /**
         * Copies are returned so that later calls to add do not change a result already built.
         */
        fun build() = ParsedSubscription(profiles.toList(), notices.toList())
    }

    /** Builds a full single-outbound config from one generated outbound object. */
    private fun wrapOutbound(outbound: JsonObject): JsonObject = JsonObject().also { root ->
        root.add("outbounds", JsonArray().apply {
            // The link's outbound stays first, ahead of the direct and block outbounds, matching
            // where primaryOutbound would look for it.
            add(outbound)
            add(JsonObject().apply {
                addProperty("tag", "direct")
                addProperty("protocol", "freedom")
            })
            add(JsonObject().apply {
                addProperty("tag", "block")
                addProperty("protocol", "blackhole")
            })
        })
    }

    // -- Single link parsers ---------------------------------------------

    /** Dispatches one share link to its parser; returns null for unknown schemes. */
    internal fun parseLink(link: String): Pair<String, JsonObject>? =
        when (link.substringBefore("://", "").lowercase()) {
            "vless" -> parseUriLink(link) { host, port, uuid, q ->
                val user = JsonObject().apply {
                    // The URI credential becomes the vless user id.
                    addProperty("id", uuid)
                    addProperty("encryption", q["encryption"] ?: "none")
                    // An empty flow parameter is left out instead of being written as an empty
                    // string.
                    q["flow"]?.takeIf { it.isNotEmpty() }?.let { addProperty("flow", it) }
                }
                val vnext = JsonArray().apply {
                    add(server(host, port).apply { add("users", JsonArray().apply { add(user) }) })
                }
                // vless defaults to no transport security, while trojan below defaults to "tls".
                outbound("vless", JsonObject().apply { add("vnext", vnext) }, streamSettings(q, "none"))
            }
            "trojan" -> parseUriLink(link) { host, port, password, q ->
                val servers = JsonArray().apply {
                    add(server(host, port).apply { addProperty("password", password) })
                }
                outbound("trojan", JsonObject().apply { add("servers", servers) }, streamSettings(q, "tls"))
            }
            "ss" -> parseShadowsocks(link)
            "vmess" -> parseVmess(link)
            else -> null
        }

    /** Shared shape of vless/trojan links: scheme://credential@host:port?params#remarks. */
    private fun <T> parseUriLink(
        link: String,
        build: (host: String, port: Int, credential: String, query: Map<String, String>) -> T,
    ): Pair<String, T>? {
        val body = link.substringAfter("://")
        val remarks = decode(body.substringAfter('#', ""))
        val noFragment = body.substringBefore('#')
        val query = parseQuery(noFragment.substringAfter('?', ""))
        // A slash before the query, as in "h:443/?type=ws", is trimmed so the port parses.
        val authority = noFragment.substringBefore('?').trimEnd('/')
        // Splitting at the last '@' keeps an '@' inside the credential intact. With no '@' the
        // credential is empty, and the link is rejected below.
        val credential = decode(authority.substringBeforeLast('@', ""))
        // The host and port must parse as well, otherwise the link is rejected.
        val (host, port) = splitHostPort(authority.substringAfterLast('@')) ?: return null
        if (credential.isEmpty()) return null
        return remarks to build(host, port, credential, query)
    }

    private fun parseShadowsocks(link: String): Pair<String, JsonObject>? {
        val body = link.substringAfter("://")
        val remarks = decode(body.substringAfter('#', ""))
        // Everything after '?' is discarded, so shadowsocks query parameters never reach the
        // config.
        val noFragment = body.substringBefore('#').substringBefore('?').trimEnd('/')

        val (methodPart, hostPart) = if ("@" in noFragment) {
            // SIP002 form: base64(method:password)@host:port — but plain
            // method:password is allowed too.
            noFragment.substringBeforeLast('@') to noFragment.substringAfterLast('@')
        } else {
            // Links without '@' must be entirely base64, and the decoded text is split at its last
            // '@'.
            val decoded = decodeBase64(noFragment) ?: return null
            decoded.substringBeforeLast('@') to decoded.substringAfterLast('@')
        }
        // The base64 result is used only if it contains ':'. Otherwise the part is URL-decoded;
        // for example, "aes-256-gcm:pw" fails base64 because of ':', giving method "aes-256-gcm"
        // and password "pw".
        val credentials = decodeBase64(methodPart)?.takeIf { ':' in it } ?: decode(methodPart)
        val method = credentials.substringBefore(':')
        // Credentials without a colon give an empty password.
        val password = credentials.substringAfter(':', "")
        val (host, port) = splitHostPort(hostPart) ?: return null

        val servers = JsonArray().apply {
            add(server(host, port).apply {
                addProperty("method", method)
                addProperty("password", password)
            })
        }
        // Shadowsocks outbounds get no streamSettings.
        return remarks to outbound(
            "shadowsocks",
            JsonObject().apply { add("servers", servers) },
            null,
        )
    }

    private fun parseVmess(link: String): Pair<String, JsonObject>? {
        // Everything after the scheme is expected to be base64 of a JSON object.
        val json = decodeBase64(link.substringAfter("://")) ?: return null
        // A payload that is not a JSON object throws here, and the runCatching in parseLinks drops
        // the link.
        val v = JsonParser.parseString(json).asJsonObject
        // Missing or non-primitive fields read as an empty string, and numeric JSON values come
        // back as text.
        fun field(key: String) = v.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

        // The port may be a JSON number or a string, but it must be an integer or the link is
        // rejected.
        val port = field("port").toIntOrNull() ?: return null
        val vnext = JsonArray().apply {
            add(server(field("add"), port).apply {
                add("users", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", field("id"))
                        // A non-numeric alterId falls back to 0.
                        addProperty("alterId", field("aid").toIntOrNull() ?: 0)
                        addProperty("security", field("scy").ifEmpty { "auto" })
                    })
                })
            })
        }
        // Map vmess's own field names onto the shared stream-settings query
        // shape so both paths serialise identically.
        val query = mapOf(
            "type" to field("net").ifEmpty { "tcp" },
            "security" to field("tls").ifEmpty { "none" },
            "sni" to field("sni"),
            "host" to field("host"),
            "path" to field("path"),
            "headerType" to field("type"),
            "alpn" to field("alpn"),
            "fp" to field("fp"),
            "serviceName" to field("path"),
        ).filterValues { it.isNotEmpty() }
        // The vmess "path" field feeds both "path" and "serviceName" in the query map above, so a
        // grpc vmess node takes its service name from it.
        return field("ps") to outbound(
            "vmess",
            JsonObject().apply { add("vnext", vnext) },
            streamSettings(query, defaultSecurity = "none"),
        )
    }

    // -- Stream settings ---------------------------------------------------

    private fun streamSettings(q: Map<String, String>, defaultSecurity: String): JsonObject {
        // A missing or empty type falls back to tcp.
        val network = q["type"]?.takeIf { it.isNotEmpty() } ?: "tcp"
        // The caller supplies the default security: "none" for vless and vmess, "tls" for trojan.
        val security = q["security"]?.takeIf { it.isNotEmpty() } ?: defaultSecurity
        val host = q["host"].orEmpty()
        val path = q["path"].orEmpty()

        return JsonObject().apply {
            addProperty("network", network)
            addProperty("security", security)
            // Only "tls" and "reality" get a settings object; any other value is written solely as
            // the security string. For tls, serverName comes from sni and falls back to the host
            // parameter.
            when (security) {
                "tls" -> add("tlsSettings", JsonObject().apply {
                    (q["sni"] ?: host.takeIf { it.isNotEmpty() })?.let { addProperty("serverName", it) }
                    q["fp"]?.let { addProperty("fingerprint", it) }
                    // A comma-separated alpn list becomes a trimmed array with empty entries
                    // dropped.
                    q["alpn"]?.let { v -> add("alpn", v.split(',').stringArray()) }
                    // Either spelling of the parameter enables it, but only with the exact value
                    // "1".
                    if (q["allowInsecure"] == "1" || q["insecure"] == "1") {
                        addProperty("allowInsecure", true)
                    }
                })
                "reality" -> add("realitySettings", JsonObject().apply {
                    q["sni"]?.let { addProperty("serverName", it) }
                    // The fingerprint defaults to "chrome" when fp is absent.
                    addProperty("fingerprint", q["fp"] ?: "chrome")
                    q["pbk"]?.let { addProperty("publicKey", it) }
                    // shortId and spiderX are always written, as empty strings when absent.
                    addProperty("shortId", q["sid"] ?: "")
                    addProperty("spiderX", q["spx"] ?: "")
                    // The pqv parameter is written as mldsa65Verify.
                    q["pqv"]?.let { addProperty("mldsa65Verify", it) }
                })
            }
            // Networks not listed below, and tcp/raw without an http header, get no transport
            // settings object.
            when (network) {
                "ws" -> add("wsSettings", JsonObject().apply {
                    // The path defaults to "/" for ws, httpupgrade, xhttp and tcp http headers.
                    addProperty("path", path.ifEmpty { "/" })
                    if (host.isNotEmpty()) addProperty("host", host)
                })
                "httpupgrade" -> add("httpupgradeSettings", JsonObject().apply {
                    addProperty("path", path.ifEmpty { "/" })
                    if (host.isNotEmpty()) addProperty("host", host)
                })
                "grpc" -> add("grpcSettings", JsonObject().apply {
                    addProperty("serviceName", q["serviceName"] ?: "")
                    // multiMode is true only for mode=multi; xhttp reads the same "mode" key with
                    // a different meaning.
                    addProperty("multiMode", q["mode"] == "multi")
                    q["authority"]?.let { addProperty("authority", it) }
                })
                "xhttp", "splithttp" -> add("xhttpSettings", JsonObject().apply {
                    addProperty("path", path.ifEmpty { "/" })
                    if (host.isNotEmpty()) addProperty("host", host)
                    addProperty("mode", q["mode"] ?: "auto")
                    // extra is kept only if it parses as a JSON object; invalid text is ignored.
                    q["extra"]?.let { extra ->
                        runCatching { JsonParser.parseString(extra) }.getOrNull()
                            ?.takeIf { it.isJsonObject }?.let { add("extra", it) }
                    }
                })
                "tcp", "raw" -> if (q["headerType"] == "http") {
                    // The http header block is built only when headerType is "http".
                    add("tcpSettings", JsonObject().apply {
                        add("header", JsonObject().apply {
                            addProperty("type", "http")
                            add("request", JsonObject().apply {
                                add("path", listOf(path.ifEmpty { "/" }).stringArray())
                                if (host.isNotEmpty()) {
                                    add("headers", JsonObject().apply {
                                        // A comma-separated host parameter becomes several Host
                                        // header values.
                                        add("Host", host.split(',').stringArray())
                                    })
                                }
                            })
                        })
                    })
                }
                "kcp" -> add("kcpSettings", JsonObject().apply {
                    add("header", JsonObject().apply {
                        // The kcp header type defaults to "none".
                        addProperty("type", q["headerType"] ?: "none")
                    })
                    q["seed"]?.let { addProperty("seed", it) }
                })
            }
        }
    }

    // -- JSON builders ------------------------------------------------------

    private fun outbound(protocol: String, settings: JsonObject, stream: JsonObject?): JsonObject =
        JsonObject().apply {
            // The "proxy" tag is the one primaryOutbound looks for first.
            addProperty("tag", "proxy")
            addProperty("protocol", protocol)
            add("settings", settings)
            // Shadowsocks passes null, so its outbound omits streamSettings.
            if (stream != null) add("streamSettings", stream)
        }

    private fun server(host: String, port: Int): JsonObject =
        JsonObject().apply {
            addProperty("address", host)
            addProperty("port", port)
        }

    /**
     * Entries are trimmed and empty ones dropped, so "h2, ,http/1.1" becomes ["h2","http/1.1"].
     */
    private fun List<String>.stringArray(): JsonArray =
        JsonArray().apply { this@stringArray.map { it.trim() }.filter { it.isNotEmpty() }.forEach(::add) }

    // -- Low-level helpers ----------------------------------------------------

    private fun splitHostPort(hostPort: String): Pair<String, Int>? {
        val host: String
        val portText: String
        // Brackets are stripped from IPv6 literals, so "[::1]:443" yields host "::1".
        if (hostPort.startsWith("[")) { // IPv6 literal: [::1]:443
            val end = hostPort.indexOf(']')
            // A missing ']' returns null. "[]:443" passes this check but yields an empty host,
            // which is rejected below.
            if (end <= 0) return null
            host = hostPort.substring(1, end)
            portText = hostPort.substringAfter("]:", "")
        } else {
            // Splits at the last colon. Without any colon the port text is empty, so the input is
            // rejected.
            host = hostPort.substringBeforeLast(':')
            portText = hostPort.substringAfterLast(':', "")
        }
        // The port is not range-checked here; values such as 0 pass and are then caught by
        // isPlaceholder.
        val port = portText.toIntOrNull() ?: return null
        if (host.isEmpty()) return null
        return host to port
    }

    private fun parseQuery(query: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // A repeated key keeps its last value, and a key without '=' maps to an empty string.
        query.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            result[decode(pair.substringBefore('='))] = decode(pair.substringAfter('=', ""))
        }
        return result
    }

    /**
     * URLDecoder also turns '+' into a space; on malformed percent escapes the input is returned
     * unchanged.
     */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    /**
     * Extracts a two-letter country code from regional-indicator flag emoji
     * (e.g. the flag before "Germany" -> "DE").
     */
    internal fun countryCodeOf(remarks: String): String {
        // Returns the first pair of adjacent regional indicators. For example, U+1F1E9 U+1F1EA are
        // offsets 3 and 4 from 0x1F1E6, giving "DE".
        val cps = codePointsOf(remarks)
        for (i in 0 until cps.size - 1) {
            if (isRegionalIndicator(cps[i]) && isRegionalIndicator(cps[i + 1])) {
                val c1 = cps[i] - 0x1F1E6 + 'A'.code
                val c2 = cps[i + 1] - 0x1F1E6 + 'A'.code
                return String(charArrayOf(c1.toChar(), c2.toChar()))
            }
        }
        return ""
    }

    /** Remarks with flag emoji and separating punctuation stripped off. */
    internal fun displayNameOf(remarks: String): String {
        // Regional indicators are removed everywhere, not only at the start or end.
        val cps = codePointsOf(remarks).filter { !isRegionalIndicator(it) }.toIntArray()
        val text = String(cps, 0, cps.size)
        val isSeparator = { c: Char -> c.isWhitespace() || c == '|' || c == '-' || c == '·' }
        var start = 0
        var end = text.length - 1
        // Only leading and trailing separators are trimmed; for example, a flag followed by " |
        // Berlin" becomes "Berlin". If nothing remains, the trimmed original remarks are returned,
        // flags included.
        while (start <= end && isSeparator(text[start])) start++
        while (end >= start && isSeparator(text[end])) end--
        return text.substring(start, end + 1).ifEmpty { remarks.trim() }
    }

    private fun codePointsOf(s: String): IntArray {
        val out = ArrayList<Int>(s.length)
        var i = 0
        while (i < s.length) {
            // Flag emoji lie outside the BMP, so stepping by code point reads each surrogate pair
            // as one value.
            val cp = s.codePointAt(i)
            out += cp
            i += Character.charCount(cp)
        }
        return out.toIntArray()
    }

    /**
     * The range covers exactly 26 code points, one for each letter A to Z.
     */
    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF

    /**
     * Matches anywhere in the text, ignoring case with Unicode awareness. The short tokens count
     * only when no letter touches them, so "wl" inside a longer word does not match.
     */
    private val WHITELIST_REMARK = Regex(
        """(?iu)(антиглуш|anti-?jam|бел\p{L}*\s*спис|whitelist|white\s*list|(^|[^\p{L}])(wl|бс|lte)([^\p{L}]|$)|мобильн)"""
    )

    /**
     * "game" must stand alone as a word, while "gaming" and the Cyrillic stem match inside longer
     * words.
     */
    private val GAMING_REMARK = Regex("""(?iu)(игров|gaming|(^|[^\p{L}])game([^\p{L}]|$))""")

    /** Protocols treated as gaming nodes regardless of their remarks. */
    private val GAMING_PROTOCOLS = setOf("hysteria", "hysteria2", "")

    internal fun isWhitelistRemark(remarks: String): Boolean =
        WHITELIST_REMARK.containsMatchIn(remarks)

    /**
     * The protocol is compared in lower case; a null protocol is never in the set.
     */
    internal fun isGaming(remarks: String, protocol: String?): Boolean =
        GAMING_REMARK.containsMatchIn(remarks) ||
            protocol?.lowercase() in GAMING_PROTOCOLS

    /** RFC 4648 base64 with URL-safe alphabet and missing padding tolerated. */
    internal fun decodeBase64(input: String): String? {
        // Whitespace and trailing '=' are removed. Any other character outside the two alphabets,
        // including an inner '=', makes the result null.
        val s = input.filterNot { it.isWhitespace() }.trimEnd('=')
        if (s.isEmpty()) return null
        val output = ByteArrayOutputStream(s.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (c in s) {
            val value = when (c) {
                in 'A'..'Z' -> c - 'A'
                in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52
                '+', '-' -> 62
                '/', '_' -> 63
                else -> return null
            }
            // Bits are fed in six at a time, and a byte is emitted whenever eight are buffered.
            // Fewer than eight leftover bits are discarded, so unpadded input works: three
            // characters give 18 bits, which is two bytes. Higher bits overflow away, but each
            // byte is read only from the low bits, which stay intact.
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                output.write((buffer shr bits) and 0xFF)
            }
        }
        // The decoded bytes are read as UTF-8 text without further validation.
        return output.toString("UTF-8")
    }
}

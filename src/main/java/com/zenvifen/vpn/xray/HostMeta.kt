package com.zenvifen.vpn.xray

import com.google.gson.JsonObject

/**
 * Per-host metadata read from the "meta" object of a service config.
 */
data class HostMeta(
    val host: String?,
    val priority: Int,        // clamped to -2..2
    val kind: NodeKind?,      // null when not stamped/recognised
    val country: String?,     // two upper-case letters, or null
    val city: String?,
) {
    companion object {
        private const val KNOWN_VERSION = 1
        private val COUNTRY = Regex("^[A-Z]{2}$")

        /**
         * Parses the `meta` block of a service config. Returns null when there is no meta object
         * or when its version `v` is missing or below [KNOWN_VERSION].
         */
        fun of(config: JsonObject): HostMeta? {
            // A missing "meta" key, a JSON null or a non-object value all mean the config has no
            // stamp.
            val meta = config.get("meta")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            // A missing or non-numeric "v" counts as version 0 and so is rejected below.
            val version = meta.int_("v") ?: 0
            if (version < KNOWN_VERSION) return null
            // Each field is validated independently: a bad/absent value never rejects the stamp,
            // it just degrades that single field to "unknown".
            return HostMeta(
                host = meta.str("host")?.takeUnless { it.isBlank() },
                priority = (meta.int_("priority") ?: 0).coerceIn(-2, 2),
                kind = when (meta.str("kind")) {
                    "gaming" -> NodeKind.GAMING
                    "antijam" -> NodeKind.ANTIJAM
                    "standard" -> NodeKind.STANDARD
                    else -> null  // absent or unrecognised
                },
                country = meta.str("country")?.uppercase()?.takeIf { COUNTRY.matches(it) },
                city = meta.str("city")?.trim()?.takeIf { it.isNotEmpty() }?.take(40),
            )
        }

        // Strict: only an actual JSON string (not a number/bool) counts.
        private fun JsonObject.str(key: String): String? {
            val e = get(key) ?: return null
            // A JSON null is not a primitive, so it reads as absent.
            if (!e.isJsonPrimitive || !e.asJsonPrimitive.isString) return null
            return e.asString
        }

        // Numeric only — refuse coercions like priority="3".
        private fun JsonObject.int_(key: String): Int? {
            val e = get(key) ?: return null
            if (!e.isJsonPrimitive || !e.asJsonPrimitive.isNumber) return null
            // A number that asInt cannot convert yields null rather than throwing.
            return runCatching { e.asInt }.getOrNull()
        }
    }
}

/*
 * Groups profiles into locations keyed by kind and place, where place is the uppercased country
 * code or, if that is empty, the cleaned name. Within a key, profiles whose main outbound matches
 * apart from its tag are dropped. Locations are ordered by the earliest standard appearance of
 * their place, then by kind.
 */
package com.zenvifen.vpn.xray

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object Locations {

    /**
     * Removes everything from the first #, |, (, [ or " - " on. Example: "Germany (fast) #2"
     * becomes "Germany".
     */
    private val NAME_TAIL = Regex("\\s*([#|(\\[]|\\s-\\s).*$")

    fun group(profiles: List<XrayProfile>): List<XrayLocation> {
        data class Key(val kind: NodeKind, val place: String)

        val buckets = LinkedHashMap<Key, MutableList<XrayProfile>>()
        val seen = HashMap<Key, MutableSet<String>>()
        val placeOrder = HashMap<String, Int>()
        profiles.forEachIndexed { index, profile ->
            val place = profile.countryCode.uppercase().ifEmpty { baseName(profile.name) }
            val key = Key(profile.kind, place)
            val fingerprint = outboundFingerprint(profile.config) ?: profile.config
            /**
             * The set's add returns false for a repeat, so only the first profile with a given
             * fingerprint joins its key.
             */
            if (seen.getOrPut(key) { HashSet() }.add(fingerprint)) {
                buckets.getOrPut(key) { ArrayList() }.add(profile)
                // Non-standard kinds rank after every standard entry
                placeOrder[place] = minOf(
                    placeOrder[place] ?: Int.MAX_VALUE,
                    index + (if (profile.kind == NodeKind.STANDARD) 0 else profiles.size),
                )
            }
        }
        // Example: with [GAMING US, STANDARD DE], US ranks 0+2=2 and DE ranks 1, so DE comes
        // first.
        return buckets.entries
            .sortedWith(compareBy({ placeOrder[it.key.place] }, { it.key.kind.ordinal }))
            .map { (key, members) ->
                XrayLocation(locationId(key.kind, key.place), key.kind, members.first().countryCode.uppercase(), baseName(members.first().name), members)
            }
    }

    /**
     * A name that strips to nothing, such as "#1", falls back to the whole trimmed name.
     */
    internal fun baseName(name: String): String = name.replace(NAME_TAIL, "").trim().ifEmpty { name.trim() }

    /**
     * The same kind and place always give the same id, and masking plus the floor keep it at 1 or
     * above.
     */
    private fun locationId(kind: NodeKind, place: String): Int =
        ("loc|${kind.name}|$place".hashCode() and 0x7fffffff).coerceAtLeast(1)

    private fun outboundFingerprint(config: String): String? = runCatching {
        val json = JsonParser.parseString(config).asJsonObject
        val outbounds = json.getAsJsonArray("outbounds") ?: return@runCatching null
        val candidate = outbounds.firstOrNull { tagOf(it) == "proxy" } ?: outbounds.firstOrNull()
        // Without the tag, configs that differ only in outbound naming count as duplicates.
        candidate?.asJsonObject?.deepCopy()?.apply { remove("tag") }?.toString()
    }.getOrNull()

    private fun tagOf(element: JsonElement): String? =
        (element as? JsonObject)?.get("tag")?.let { if (it.isJsonPrimitive) it.asString else null }
}

package com.zenvifen.vpn.xray

import com.zenvifen.vpn.api.RemoteConfig

// The TCP ClientHello fragmentation settings as a value: the fragment length range and the delay
// between fragments.

data class FragmentSpec(val length: String, val delay: String) {
    /**
     * `spec` null = explicitly OFF.
     * `all` = fragment EVERY connection, bypassing the per-host trigger.
     */
    data class Override(val spec: FragmentSpec?, val all: Boolean = false)

    companion object {
        val DEFAULT = FragmentSpec(length = "100-200", delay = "0")

        // A number or a range, up to four digits on each side.
        private val RANGE = Regex("""^\d{1,4}(-\d{1,4})?$""")

        /**
         * Parse `length,delay` (delay optional, defaults 0). Null = FRAGMENT OFF: an empty value,
         * "off", "0", a malformed length or delay, or a minimum length below 10.
         */
        fun parse(value: String?): FragmentSpec? {
            val normalized = value?.trim()?.lowercase().orEmpty()
            if (normalized.isEmpty() || normalized == "off") return null
            // A bare "0" means off.
            if (normalized == "0") return null
            val parts = normalized.split(',').map { it.trim() }
            // split always yields at least one part. Parts after the second are ignored, so
            // "100-200,10,x" keeps 100-200 and 10.
            val length = parts[0]
            val delay = parts.getOrNull(1) ?: "0"
            if (!RANGE.matches(length) || !RANGE.matches(delay)) return null
            // RANGE allows at most four digits, so toInt() cannot overflow.
            if (length.substringBefore('-').toInt() < 10) return null
            return FragmentSpec(length, delay)
        }

        /**
         * Debug override; when set, it wins over the remote config.
         */
        @Volatile
        var debugOverride: Override? = null

        /**
         * Current setting: a set [debugOverride] decides, even when its spec is off; otherwise
         * the remote config does.
         */
        fun current(): FragmentSpec? {
            val override = debugOverride
            // An override whose spec is null turns fragmentation off without consulting the remote
            // config.
            if (override != null) return override.spec
            return parse(RemoteConfig.current.fragment)
        }
    }
}

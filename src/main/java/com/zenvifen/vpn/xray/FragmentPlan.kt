package com.zenvifen.vpn.xray

// Who gets to fragment, and how, decided when the config is built.
//
// Fragmentation is aimed rather than broadcast: only the endpoints remembered in FragmentHosts
// are fragmented; everything else keeps the plain TCP socket.

/**
 * What to fragment and the predicate that decides it.
 *
 * [appliesTo] answers whether fragmentation is needed for that endpoint.
 */
class FragmentPlan(
    val spec: FragmentSpec,
    private val applies: (String) -> Boolean,
) {
    fun appliesTo(endpoint: String) = applies(endpoint)

    companion object {
        /**
         * Production plan: per-host, from the hosts remembered in [FragmentHosts].
         * Null = do not fragment.
         */
        fun current(): FragmentPlan? {
            // With no spec there is no plan, even when the override asks for all.
            val spec = FragmentSpec.current() ?: return null
            val override = FragmentSpec.debugOverride
            if (override?.all == true) return all(spec)
            // The predicate reads FragmentHosts on every call, so hosts marked after the plan was
            // built are covered too.
            return FragmentPlan(spec) { FragmentHosts.needs(it) }
        }

        fun all(spec: FragmentSpec) = FragmentPlan(spec) { true }
    }
}

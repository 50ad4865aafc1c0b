package com.zenvifen.vpn.xray

/**
 * Host-selection rules shared by the auto-connect/auto-select paths.
 *
 * A host with a successful ping (non-null, > 0) is eligible; a host whose ping is within
 * the "normal" band (≤ normalMs) is preferred. Priority decides the tier among normal hosts,
 * ping breaks ties.
 */
object HostPriority {

    /**
     * Splits a node list into primary and reserve hosts given a ping lookup.
     * @param ping node id -> measured ms (null = unmeasured),
     * @param normalMs the "normal" ping band ceiling (ms).
     */
    fun split(
        nodes: List<XrayProfile>,
        ping: (Int) -> Long?,
        normalMs: Int,
    ): Split {
        // Needed because maxOf below throws on an empty list.
        if (nodes.isEmpty()) return Split(emptyList(), emptyList())

        val normal = nodes.filter { isNormal(ping(it.id), normalMs) }
        val eligible = nodes.filter { (ping(it.id) ?: 0L) > 0L }

        val primaryIds: Set<Int> = when {
            // Some host is in the normal band: highest tier among them, excluding failed pings.
            normal.isNotEmpty() -> {
                val topTier = normal.maxOf { it.priority }
                // Filters all nodes, not just normal ones, so slow and unmeasured hosts of the top
                // tier join too. Example with normalMs 200: A(prio 1, 150 ms), B(1, 500 ms), C(1,
                // null), D(1, 0 ms), E(2, null) gives primary A, B, C.
                nodes.filter { it.priority == topTier && (ping(it.id) ?: 1L) > 0L }.map { it.id }.toSet()
            }
            // Otherwise every host with a successful ping.
            eligible.isNotEmpty() -> eligible.map { it.id }.toSet()
            // Nothing is eligible: highest tier among all hosts.
            else -> {
                val topTier = nodes.maxOf { it.priority }
                // Failed and unmeasured hosts can end up primary here.
                nodes.filter { it.priority == topTier }.map { it.id }.toSet()
            }
        }
        val primary = nodes.filter { it.id in primaryIds }

        // Reserve: everything else, fastest first, dead/unmeasured last; priority breaks ties.
        val reserve = nodes
            .filter { it.id !in primaryIds }
            .sortedWith(compareBy({ rank(ping(it.id)) }, { -it.priority }))
        return Split(primary, reserve)
    }

    /**
     * Highest priority among the location's normal-band nodes; if there are none, among its
     * nodes with a successful ping; otherwise among all its nodes. 0 for a location without nodes.
     */
    fun locationPriority(loc: XrayLocation, ping: (Int) -> Long?, normalMs: Int): Int {
        val normal = loc.nodes.filter { isNormal(ping(it.id), normalMs) }
        val connectable = normal.ifEmpty { loc.nodes.filter { (ping(it.id) ?: 0L) > 0L } }
        // A location without nodes leaves this empty, so the result falls back to 0.
        val tierPool = connectable.ifEmpty { loc.nodes }
        return tierPool.maxOfOrNull { it.priority } ?: 0
    }

    /**
     * [candidates] = (config, ping ms, priority). Among normal-band candidates picks the lowest
     * ping of the highest priority tier; if none is in the band, the lowest ping overall.
     * Returns null only when no candidate has a successful ping (> 0).
     */
    fun <T> pick(
        candidates: List<Triple<T, Long?, Int>>,
        normalMs: Int,
    ): T? {
        val eligible = candidates.filter { (it.second ?: 0L) > 0L }
        if (eligible.isEmpty()) return null
        val normal = eligible.filter { isNormal(it.second, normalMs) }
        if (normal.isNotEmpty()) {
            val tier = normal.maxOf { it.third }
            // The ping cannot be null here because eligible keeps only pings above 0.
            return normal.filter { it.third == tier }
                .minByOrNull { it.second!! }?.first
        }
        return eligible.minByOrNull { it.second!! }?.first
    }

    /** A host's ping is in the "normal" band (fast enough to need no warning). */
    fun isNormal(ms: Long?, normalMs: Int): Boolean = ms?.let { it > 0 && it <= normalMs } ?: false

    private fun rank(ms: Long?): Long = when {
        // Half of MAX_VALUE keeps unmeasured hosts after every real ping but before dead ones.
        ms == null -> Long.MAX_VALUE / 2   // unmeasured: between connectable and dead
        ms <= 0L -> Long.MAX_VALUE         // dead/demoted: always last
        else -> ms                          // connectable: fastest first
    }

    data class Split(
        val primary: List<XrayProfile>,   // hosts tried first
        val reserve: List<XrayProfile>,   // remaining hosts in rank order
    )
}

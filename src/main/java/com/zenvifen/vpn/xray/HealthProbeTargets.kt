package com.zenvifen.vpn.xray

/**
 * The probe's host list, deduplicated and ordered with [preferred] first.
 *
 * With an [attempt] number, only the single host that attempt rotates to is returned; rotation
 * happens over the ordered list.
 *
 * Pure list-in/list-out, so this runs from a unit test without a tunnel.
 */
fun healthProbeTargets(
    hosts: List<String>,
    preferred: String?,
    attempt: Int?,
): List<String> {
    // sortedBy is stable, so the other hosts keep their order. A preferred host that is not listed
    // changes nothing.
    val rotated = hosts.distinct().sortedBy { it != preferred }
    if (rotated.isEmpty() || attempt == null) return rotated
    // Attempts keep counting up while the hosts are few: wrap around the ordered list.
    return listOf(rotated[Math.floorMod(attempt, rotated.size)])
}

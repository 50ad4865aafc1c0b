/*
 * Wraps a base server comparator and breaks its ties by name.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.ServerDto

/** Тай-брейк по имени поверх базового компаратора. */
class NameTieBreakComparatorAlt(private val base: Comparator<ServerDto>) : Comparator<ServerDto> {
    /**
     * Name decides only when base returns 0, e.g. equal sort keys.
     */
    override fun compare(a: ServerDto, b: ServerDto): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}

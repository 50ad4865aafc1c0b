package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.ServerDto

/** Тай-брейк по имени — детерминированный порядок при равных ключах базового компаратора. */
class NameTieBreakComparator(private val base: Comparator<ServerDto>) : Comparator<ServerDto> {
    /**
     * Name is compared only when base returns zero; equal names still tie.
     */
    override fun compare(a: ServerDto, b: ServerDto): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name, b.name)
}

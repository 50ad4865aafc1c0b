/*
 * Ranks premium servers ahead of free ones.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.ServerDto

/** Сорт: премиум-сервера выше бесплатных. */
class PremiumFirstComparator : Comparator<ServerDto> {
    /**
     * Passing b before a puts true before false.
     */
    override fun compare(a: ServerDto, b: ServerDto): Int =
        compareValues(b.isPremium, a.isPremium)
}

package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.api.ServerDto

/** SRP: значение. Компараторы сортировки серверов. */

/** Сорт по sortOrder; отрицательное значение — в самый конец. */
class SortOrderComparator : Comparator<ServerDto> {
    override fun compare(a: ServerDto, b: ServerDto): Int {
        // Negative orders map to Int.MAX_VALUE, so they tie with each other, e.g. -1 and -5.
        val sa = if (a.sortOrder >= 0) a.sortOrder else Int.MAX_VALUE
        val sb = if (b.sortOrder >= 0) b.sortOrder else Int.MAX_VALUE
        return compareValues(sa, sb)
    }
}

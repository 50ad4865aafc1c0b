/*
 * Orders locations by ascending id; equal ids compare as 0.
 */
package com.zenvifen.vpn.viewmodel

import com.zenvifen.vpn.xray.XrayLocation

/** Сорт по id локации. */
class LocationIdComparator : Comparator<XrayLocation> {
    override fun compare(a: XrayLocation, b: XrayLocation): Int =
        compareValues(a.id, b.id)
}

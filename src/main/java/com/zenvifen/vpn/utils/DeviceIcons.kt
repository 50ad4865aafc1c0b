/*
 * Picks an icon kind (drawable plus label) for each device. get returns the kind saved by set
 * under a per-device key in SharedPreferences, and otherwise falls back to a keyword guess from
 * the device's name and model. The guess is never saved, so it is worked out again on each call
 * until set stores a choice.
 */
package com.zenvifen.vpn.utils

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.edit
import com.zenvifen.vpn.R
import com.zenvifen.vpn.api.DeviceDto

/**
 * Per-device icon. Stored locally (SharedPreferences keyed by device id); when nothing is stored,
 * the icon is guessed from the device name and model.
 */
object DeviceIcons {

    /**
     * Shared file name with other UI settings; the prefix below keeps device keys apart, e.g.
     * device 7 uses "device_icon_7".
     */
    private const val PREFS = "ui_prefs"
    private const val PREFIX = "device_icon_"

    enum class Kind(val key: String, @DrawableRes val icon: Int, @StringRes val label: Int) {
        PHONE("phone", R.drawable.ic_sym_smartphone, R.string.st_icon_phone),
        TABLET("tablet", R.drawable.ic_sym_tablet, R.string.st_icon_tablet),
        LAPTOP("laptop", R.drawable.ic_sym_laptop_chromebook, R.string.st_icon_laptop),
        DESKTOP("desktop", R.drawable.ic_sym_desktop_windows, R.string.st_icon_desktop),
        TV("tv", R.drawable.ic_sym_live_tv, R.string.st_icon_tv),
        ROUTER("router", R.drawable.ic_sym_router, R.string.st_icon_router),
    }

    fun get(context: Context, device: DeviceDto): Kind {
        val stored = prefs(context).getString(PREFIX + device.id, null)
        // A missing key (null) or a stored string that matches no kind's key both fall through to
        // guess.
        return Kind.values().firstOrNull { it.key == stored } ?: guess(device)
    }

    fun set(context: Context, deviceId: Int, kind: Kind) {
        prefs(context).edit { putString(PREFIX + deviceId, kind.key) }
    }

    /** Heuristic default from what the device reports about itself. */
    private fun guess(device: DeviceDto): Kind {
        // Name "Living Room TV" with a null model gives "living room tv " (note the trailing
        // space), which the first rule maps to TV.
        val text = "${device.name} ${device.deviceModel ?: ""}".lowercase()
        return when {
            // Rules run top to bottom and the first match wins, so a text containing both "tv" and
            // "tab" becomes TV.
            listOf("tv", "телевизор", "bravia", "shield", "chromecast").any { text.contains(it) } -> Kind.TV
            listOf("tab", "pad", "планшет").any { text.contains(it) } -> Kind.TABLET
            listOf("router", "роутер", "keenetic", "openwrt", "mikrotik").any { text.contains(it) } -> Kind.ROUTER
            listOf("macbook", "laptop", "ноутбук", "notebook").any { text.contains(it) } -> Kind.LAPTOP
            // " pc" only matches when a space comes before it.
            listOf("windows", "desktop", "компьютер", " pc").any { text.contains(it) } -> Kind.DESKTOP
            else -> Kind.PHONE
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

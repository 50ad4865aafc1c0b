package com.zenvifen.vpn.utils

import android.content.Context
import androidx.core.content.edit

/**
 * Locally-stored set of favorite server IDs, persisted on-device only.
 */
object FavoriteServers {
    private const val PREFS = "ui_prefs"
    private const val KEY = "favorite_servers"

    /**
     * Ids are kept as strings because preferences hold only string sets. Entries that are not
     * numbers are dropped.
     */
    fun get(context: Context): Set<Int> =
        prefs(context).getStringSet(KEY, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()

    /** Toggles [serverId] and returns its new favorite state. */
    fun toggle(context: Context, serverId: Int): Boolean {
        val current = get(context).toMutableSet()
        val nowFavorite = if (serverId in current) {
            current.remove(serverId)
            false
        } else {
            current.add(serverId)
            true
        }
        // A new set is written each time rather than changing the one preferences handed out.
        prefs(context).edit { putStringSet(KEY, current.map { it.toString() }.toSet()) }
        return nowFavorite
    }

    /**
     * Rewrites favorite ids after a server id changed. [map] returns the new id, null = keep.
     * No-op when nothing changed.
     */
    fun remap(context: Context, map: (Int) -> Int?) {
        val current = get(context)
        // Two ids mapped to the same new id merge into one favorite.
        val remapped = current.map { id -> map(id) ?: id }.toSet()
        // Skips the disk write when the mapping changed nothing.
        if (remapped == current) return
        prefs(context).edit { putStringSet(KEY, remapped.map { it.toString() }.toSet()) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

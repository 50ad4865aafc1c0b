/*
 * Stores VPN state in a private SharedPreferences file: the last profile as Gson JSON, a run flag,
 * the per-app split tunnelling mode with separate include and exclude package sets, and site rule
 * lists kept per mode. Every split getter first calls migrateLegacySplit, which on the first read
 * copies the mode and package lists out of an older JSON entry. effectiveSplitMode and
 * activeSiteRules combine the stored mode with its lists to give what is actually applied. All
 * writes go through apply, so they reach disk asynchronously.
 */
package com.zenvifen.vpn.xray

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class VpnPrefs(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("zenvifen_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getLastProfile(): XrayProfile? {
        val json = prefs.getString(KEY_LAST_PROFILE, null) ?: return null
        // Unparseable JSON yields null instead of throwing, so a corrupted entry behaves like no
        // saved profile.
        return runCatching { gson.fromJson(json, XrayProfile::class.java) }.getOrNull()
    }

    fun setLastProfile(value: XrayProfile?) {
        val edit = prefs.edit()
        // Passing null removes the key, so the next getLastProfile returns null.
        if (value == null) edit.remove(KEY_LAST_PROFILE)
        else edit.putString(KEY_LAST_PROFILE, gson.toJson(value))
        edit.apply()
    }

    var shouldRun: Boolean
        get() = prefs.getBoolean(KEY_SHOULD_RUN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SHOULD_RUN, value).apply()
        }

    // раздельное туннелирование приложений — режим и отдельные списки для INCLUDE и EXCLUDE
    val splitAppsMode: String get() {
        migrateLegacySplit()
        // Anything other than INCLUDE is handled as EXCLUDE by effectiveSplitMode and siteKey.
        return prefs.getString(KEY_SPLIT_MODE, "EXCLUDE") ?: "EXCLUDE"
    }

    fun setSplitAppsMode(value: String) {
        prefs.edit().putString(KEY_SPLIT_MODE, value).apply()
    }

    val splitAppsInclude: Set<String> get() {
        migrateLegacySplit()
        // toSet copies the set that SharedPreferences returns, because callers must not modify
        // that instance.
        return prefs.getStringSet(KEY_SPLIT_INCLUDE, emptySet())?.toSet() ?: emptySet()
    }

    fun setSplitAppsInclude(value: Set<String>) {
        prefs.edit().putStringSet(KEY_SPLIT_INCLUDE, value).apply()
    }

    val splitAppsExclude: Set<String> get() {
        migrateLegacySplit()
        return prefs.getStringSet(KEY_SPLIT_EXCLUDE, emptySet())?.toSet() ?: emptySet()
    }

    fun setSplitAppsExclude(value: Set<String>) {
        prefs.edit().putStringSet(KEY_SPLIT_EXCLUDE, value).apply()
    }

    // режим, который реально применится: OFF, если список выбранного режима пуст
    fun effectiveSplitMode(): String =
        if (splitAppsMode == "INCLUDE") {
            // For example, with mode INCLUDE and an empty include set, the result is OFF even if
            // the exclude set has entries.
            if (splitAppsInclude.isEmpty()) "OFF" else "INCLUDE"
        } else {
            if (splitAppsExclude.isEmpty()) "OFF" else "EXCLUDE"
        }

    // списки сайтов — свой список на каждый режим, в память не кэшируются
    fun siteRules(mode: String): List<SiteRule> {
        // The key comes from siteKey, so every mode other than INCLUDE reads and writes the
        // exclude list.
        val json = prefs.getString(siteKey(mode), null) ?: return emptyList()
        // Malformed JSON gives an empty list rather than an exception.
        return runCatching { gson.fromJson(json, Array<SiteRule>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    fun setSiteRules(mode: String, rules: List<SiteRule>) {
        prefs.edit().putString(siteKey(mode), gson.toJson(rules)).apply()
    }

    // включённые правила для текущего режима
    fun activeSiteRules(): List<SiteRule> =
        siteRules(splitAppsMode).filter { it.on }

    private fun siteKey(mode: String): String =
        if (mode == "INCLUDE") KEY_SITES_INCLUDE else KEY_SITES_EXCLUDE

    private fun migrateLegacySplit() {
        // Migration writes the mode key unconditionally, so it runs at most once and later calls
        // return here.
        if (prefs.contains(KEY_SPLIT_MODE)) return
        val legacy = prefs.getString("last_tunnel_config", null)
        val old = legacy?.let {
            runCatching { gson.fromJson(it, LegacySplit::class.java) }.getOrNull()
        }
        // A legacy mode of INCLUDE stays INCLUDE, while any other value or absent legacy data
        // becomes EXCLUDE. The comma string "a, b,,c" becomes the set {a, b, c}.
        prefs.edit()
            .putString(
                KEY_SPLIT_MODE,
                if (old?.splitTunnelAppsMode == "INCLUDE") "INCLUDE" else "EXCLUDE",
            )
            .putStringSet(KEY_SPLIT_INCLUDE, old?.splitTunnelAppsInclude.toPackageSet())
            .putStringSet(KEY_SPLIT_EXCLUDE, old?.splitTunnelAppsExclude.toPackageSet())
            .apply()
    }

    // старый формат хранил пакеты одной строкой через запятую
    private fun String?.toPackageSet(): Set<String> =
        this?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    /**
     * Gson fills only these three fields from the legacy JSON and ignores the rest.
     */
    private data class LegacySplit(
        val splitTunnelAppsInclude: String? = null,
        val splitTunnelAppsExclude: String? = null,
        val splitTunnelAppsMode: String? = null,
    )

    fun clear() {
        // Only the profile and the run flag are reset. The split settings and site rules are kept.
        prefs.edit().remove(KEY_LAST_PROFILE).putBoolean(KEY_SHOULD_RUN, false).apply()
    }

    companion object {
        private const val KEY_LAST_PROFILE = "xray_last_profile"
        private const val KEY_SHOULD_RUN = "xray_should_run"
        private const val KEY_SPLIT_MODE = "split_apps_mode"
        private const val KEY_SPLIT_INCLUDE = "split_apps_include"
        private const val KEY_SPLIT_EXCLUDE = "split_apps_exclude"
        private const val KEY_SITES_INCLUDE = "split_sites_include"
        private const val KEY_SITES_EXCLUDE = "split_sites_exclude"
    }
}

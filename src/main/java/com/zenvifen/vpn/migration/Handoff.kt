/*
 * Copies SharedPreferences entries from the old package into this app's preference files, at most
 * once. importIfNeeded runs a chain of guards, then queries the provider for rows of file, key,
 * type and value. It groups the rows by file and writes each file in one commit. The done and
 * migrated flags are written last, only after a non-blank auth_token was found.
 */
package com.zenvifen.vpn.migration

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.zenvifen.vpn.Store
import com.google.gson.Gson

/**
 * Imports the old app's session prefs once, read from a signature-protected
 * ContentProvider of the old package.
 */
object Handoff {

    private const val PREFS = "zenvifen_prefs"
    const val KEY_DONE = "handoff_done"
    const val KEY_MIGRATED = "migrated_from_old"
    private const val TAG = "Handoff"

    private val oldPackage: String get() = "com.zenvifen.vpn"

    /** Returns true if a session was imported from the old app. */
    fun importIfNeeded(context: Context): Boolean {
        if (Store.isBridge) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stops when a session already exists or an earlier import finished; since the done flag
        // is set only on success, a failed attempt is retried on a later call.
        if ((prefs.getString("auth_token", null) != null) || prefs.getBoolean(KEY_DONE, false)) return false
        if (!Store.isInstalled(context, oldPackage)) return false
        val pm = context.packageManager

        // Sign-gate: only the old ZenviFen's provider, signed by our same key.
        val authority = "$oldPackage.handoff"
        // The authority must resolve to the old package itself, so a provider in another app that
        // claims it is refused before any query runs.
        val resolved = runCatching { pm.resolveContentProvider(authority, 0)?.packageName }.getOrNull()
        if (resolved != oldPackage) return false
        if (pm.checkSignatures(oldPackage, context.packageName) != PackageManager.SIGNATURE_MATCH) return false

        val rows: List<Array<String>>? = try {
            val uri = Uri.parse("content://$authority/session")
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val out = ArrayList<Array<String>>()
                // Columns are read by position; null cells become empty strings, so the token
                // check and type parsing below never see null.
                while (c.moveToNext()) out.add(Array(4) { i -> c.getString(i) ?: "" }) // file,key,type,value
                out
            }
        } catch (e: Exception) {
            Log.w(TAG, "handoff query failed: ${e.message}")
            null
        }
        if (rows == null) return false
        // Without a non-blank auth_token in the main prefs file nothing is written, and the done
        // flag stays unset.
        if (rows.none { it[0] == PREFS && it[1] == "auth_token" && it[3].isNotBlank() }) return false

        val gson = Gson()
        val byFile = rows.groupBy { it[0] }
        byFile.forEach { (file, list) ->
            val ed = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            // A malformed value, such as type "i" with value "abc", throws and skips only that
            // row; unknown type codes match no branch and are ignored.
            for (r in list.map { Row(it[0], it[1], it[2], it[3]) }) try {
                when (r.type) {
                    "s" -> ed.putString(r.key, r.value)
                    "i" -> ed.putInt(r.key, r.value.toInt())
                    "l" -> ed.putLong(r.key, r.value.toLong())
                    "f" -> ed.putFloat(r.key, r.value.toFloat())
                    "b" -> ed.putBoolean(r.key, r.value.toBoolean())
                    "set" -> ed.putStringSet(r.key, gson.fromJson(r.value, Array<String>::class.java).toSet())
                }
            } catch (e: Throwable) {}
            // commit writes synchronously, so each imported file is stored before the done flag is
            // set below.
            ed.commit()
        }
        prefs.edit().putBoolean(KEY_DONE, true).putBoolean(KEY_MIGRATED, true).commit()
        Log.i(TAG, "session imported from $oldPackage (${rows.size} values)")
        return true
    }

    private data class Row(val file: String, val key: String, val type: String, val value: String)
}

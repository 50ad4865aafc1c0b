package com.zenvifen.vpn.xray

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableSharedFlow

// Hosts whose connections must be fragmented.
//
// Remembered across process death in shared preferences, so the list does not empty itself when
// the process is restarted. Nothing removes entries one by one: they age out after TTL_MS.
object FragmentHosts {
    /** How long a remembered host keeps earning fragmentation. */
    private const val TTL_MS = 12 * 60 * 60 * 1000L
    private const val PREFS = "fragment_hosts"

    // Memory AND prefs: the map answers lookups, the prefs keep it across process death.
    @Volatile
    private var prefs: SharedPreferences? = null
    private val marks = ConcurrentHashMap<String, Long>()

    /**
     * Hosts newly added to the list by [mark], for consumers that must pick them up while running.
     */
    val newlyMarked = MutableSharedFlow<Set<String>>(extraBufferCapacity = 8)

    /**
     * Attach the store; on first attach, load what a previous process learned. Idempotent.
     */
    fun init(context: Context) {
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                val store = context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // One read, no parsing pass: entries are millis keyed by host.
                for ((host, ts) in store.all) if (ts is Long) marks[host] = ts
                // prefs is assigned only after marks is loaded, so a caller that takes the fast
                // path always finds the earlier entries.
                prefs = store
            }
        }
    }

    /** Whether [endpoint] should be fragmented: it was marked less than TTL_MS ago. */
    fun needs(endpoint: String): Boolean {
        val at = marks[endpoint] ?: return false
        // Expired entries stay in the map and the store; they just answer false. For example, a
        // host marked 13 h ago gives false.
        return System.currentTimeMillis() - at < TTL_MS
    }

    /**
     * Remember [endpoints]. Re-marking a host refreshes its TTL.
     */
    fun mark(endpoints: Collection<String>) {
        if (endpoints.isEmpty()) return
        // Hosts not ALREADY on the list, captured before the write; only these are published.
        val fresh = endpoints.filterNot { needs(it) }.toSet()
        val now = System.currentTimeMillis()
        // Before init, prefs is null and marks live only in memory for this process.
        val editor = prefs?.edit()
        for (host in endpoints) {
            marks[host] = now
            editor?.putLong(host, now)
        }
        editor?.apply()
        // With no collectors the set is not kept. If the 8-slot buffer is full, tryEmit returns
        // false and the set is dropped.
        if (fresh.isNotEmpty()) newlyMarked.tryEmit(fresh)
    }

    /**
     * Forget every remembered host, in memory and in the store.
     */
    fun clear() {
        marks.clear()
        prefs?.edit()?.clear()?.apply()
    }

    /** Diagnostics view: host → remembered-at epoch millis. */
    fun snapshot(): Map<String, Long> = marks.toMap()
}

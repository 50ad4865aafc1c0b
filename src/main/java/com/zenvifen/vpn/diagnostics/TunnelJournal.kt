/*
 * Keeps a rolling journal of tunnel recovery events in an app-private file, one JSON object per
 * line and at most 80 lines. record writes nothing until init has set the file, while snapshot
 * opens the same path from its own context. All three methods synchronize on the object, so a read
 * never sees a half-written rewrite.
 */
package com.zenvifen.vpn.diagnostics

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant

object TunnelJournal {
    private var file: File? = null
    @Synchronized fun init(context: Context) { file = File(context.filesDir, "tunnel-recovery.jsonl") }
    @Synchronized fun record(event: String, generation: Int, country: String, detail: String="") {
        val target = file ?: return
        runCatching {
            val entry = JsonObject().apply {
                addProperty("at", Instant.now().toString()); addProperty("event", event)
                addProperty("generation", generation); addProperty("country", country)
                addProperty("detail", detail.take(120))
            }
            // Keeping the last 79 lines plus the new entry holds the file at 80 lines: with 80
            // already present, the oldest is dropped.
            val lines = if (target.exists()) target.readLines().takeLast(79) else emptyList()
            target.writeText((lines + entry.toString()).joinToString("\n", postfix = "\n"))
        }
    }
    @Synchronized fun snapshot(context: Context): JsonArray {
        val array = JsonArray()
        runCatching {
            val target = File(context.filesDir, "tunnel-recovery.jsonl")
            if (!target.exists()) return array
            // Each line is parsed on its own, so a corrupt line is skipped instead of emptying the
            // whole snapshot.
            target.readLines().takeLast(80).forEach { line -> runCatching { array.add(JsonParser.parseString(line)) } }
        }
        return array
    }
}

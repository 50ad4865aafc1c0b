/*
 * Injects a one-shot tunnel fault into a JSON config: a value placed in next is consumed by the
 * following apply call, which points the servers of non-utility outbounds at loopback and records
 * the fault in TunnelJournal.
 */
package com.zenvifen.vpn.diagnostics

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object DebugTunnelFaults {
    private val skipProtocols = setOf("freedom", "blackhole", "dns", "loopback")

    @Volatile
    var next: String? = null

    @Synchronized
    fun apply(config: String): String {
        val fault = next ?: return config
        // Cleared before parsing, so a config that fails to parse or is rejected still uses up the
        // fault.
        next = null
        val root = JsonParser.parseString(config).asJsonObject
        val outbounds = root.getAsJsonArray("outbounds")
            .map { it.asJsonObject }
            .filterNot { it.get("protocol")?.asString in skipProtocols }
        // With "first" only the first proxy outbound is rewritten; any other non-null value, such
        // as "all", rewrites every one.
        val targets: List<JsonObject> = if (fault == "first") outbounds.take(1) else outbounds
        for (outbound in targets) {
            val settings = outbound.getAsJsonObject("settings") ?: throw IllegalArgumentException("Required value was null.")
            val servers = settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers")
            if (servers == null) throw IllegalArgumentException("Unsupported fault-injection proxy: ${outbound.get("protocol")}; test rejected")
            // Redirect each server to the loopback discard port so the connection fails
            servers.forEach { server ->
                server.asJsonObject.addProperty("address", "127.0.0.1")
                server.asJsonObject.addProperty("port", 9)
            }
        }
        TunnelJournal.record("test_fault", 0, "", fault)
        return root.toString()
    }
}

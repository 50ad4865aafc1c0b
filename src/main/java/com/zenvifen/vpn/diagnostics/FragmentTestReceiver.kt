/*
 * Debug-only broadcast hook whose intent extras steer test behaviour. A tunnelFault or login extra
 * just arms the next fault or login scene. Otherwise it sets the fragment spec override,
 * optionally clears fragment hosts and sets the Xray log level. It then measures delay to every
 * cached subscription node over several rounds on a background thread and logs per-node success
 * counts.
 */
package com.zenvifen.vpn.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zenvifen.vpn.api.HwidSlotDto
import com.zenvifen.vpn.api.HwidSlotsDto
import com.zenvifen.vpn.api.UserDto
import com.zenvifen.vpn.viewmodel.LoginResult
import com.zenvifen.vpn.xray.FragmentHosts
import com.zenvifen.vpn.xray.FragmentSpec
import com.zenvifen.vpn.xray.SubscriptionParser
import com.zenvifen.vpn.xray.XrayConfigBuilder
import com.zenvifen.vpn.xray.XrayCore
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class FragmentTestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only handled in debuggable builds
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        // tunnelFault and login are each handled alone and return, leaving fragment settings
        // untouched; an unknown fault value stores null, cancelling any pending fault.
        intent.getStringExtra("tunnelFault")?.let {
            DebugTunnelFaults.next = it.takeIf { fault -> fault in setOf("first", "all") }
            Log.i(TAG, "next tunnel fault: ${DebugTunnelFaults.next}")
            return
        }
        intent.getStringExtra("login")?.let { scene ->
            LoginResult.debugNext = loginScene(scene)
            Log.i(TAG, "next login: $scene")
            return
        }
        // Without a spec extra "remote" is used, which removes the override; "off" installs an
        // override holding a null spec.
        val pending = intent.getStringExtra("spec") ?: "remote"
        FragmentSpec.debugOverride = when (pending) {
            "remote" -> null
            "off" -> FragmentSpec.Override(null)
            else -> {
                val spec = FragmentSpec.parse(pending)
                if (spec == null) {
                    Log.w(TAG, "bad spec: $pending")
                    // Returning here skips the assignment, so the previous override stays in
                    // effect.
                    return
                }
                FragmentSpec.Override(spec, true)
            }
        }
        FragmentHosts.init(context)
        if (intent.getBooleanExtra("clear", false)) FragmentHosts.clear()
        Log.i(TAG, "marked: ${FragmentHosts.snapshot().keys.sorted()}")
        // Any log value other than debug or info, including none, resets the level to null.
        XrayConfigBuilder.debugLogLevel = intent.getStringExtra("log")?.takeIf { it in setOf("debug", "info") }
        val filter = intent.getStringExtra("filter")?.lowercase()
        // Rounds default to 3 and are clamped to 0..20, so 50 becomes 20; 0 applies the settings
        // above without measuring.
        val rounds = intent.getIntExtra("rounds", 3).coerceIn(0, 20)
        if (rounds == 0) return
        val app = context.applicationContext
        thread(name = "fx-frag-test") { run(app, pending, filter, rounds) }
    }

    private fun run(context: Context, spec: String, filter: String?, rounds: Int) {
        val cached = runCatching { File(context.filesDir, "subscription.json").readText() }.getOrNull()
        if (cached == null) {
            Log.w(TAG, "no cached subscription")
            return
        }
        // The filter matches case-insensitively on node name or raw config; null keeps every node.
        val nodes = SubscriptionParser.parse(cached).profiles
            .filter { filter == null || it.name.lowercase().contains(filter) || it.config.lowercase().contains(filter) }
        val effective = FragmentSpec.current()
        Log.i(TAG, "start spec=$spec effective=$effective nodes=${nodes.size} rounds=$rounds")
        val pool = Executors.newFixedThreadPool(6)
        // Nodes sharing a name share one list, which then gains one value per such node each
        // round.
        val results = nodes.associate { it.name to mutableListOf<Long>() }
        try {
            repeat(rounds) {
                // Each round submits every node to six workers and waits on each future in order,
                // so rounds never overlap; an exception from a task surfaces from get and ends the
                // run after shutdown.
                nodes.map { node -> node.name to pool.submit(Callable { XrayCore.measureDelay(context, node, true) }) }
                    .forEach { (name, task) -> results.getValue(name) += task.get() }
            }
        } finally {
            pool.shutdown()
        }
        var good = 0
        var total = 0
        results.forEach { (name, values) ->
            val ok = values.count { it > 0 }
            good += ok
            total += values.size
            Log.i(TAG, "  $name: $ok/${values.size} ${values.joinToString(" ")}")
        }
        Log.i(TAG, "done spec=$spec ok=$good/$total")
    }

    private fun loginScene(scene: String): LoginResult? {
        // Only "expired" builds an inactive user; the other scenes share this active one.
        val user = UserDto(fullName = "Test", isActive = scene != "expired", expiryDate = "2026-11-12 10:00:00", deviceLimit = 3, deviceCount = 2)
        val slots = listOf(HwidSlotDto("a", "iPhone 15", "iOS 26", "Zenvifen 1.0.0"), HwidSlotDto("b", "MacBook Air", "macOS", "Happ 4.1.3"), HwidSlotDto("c", "Android TV · Гостиная", "Android TV 14", "Happ 4.3.0"))
        // An unknown scene yields null, clearing any pending debug login.
        return when (scene) {
            "success" -> LoginResult.Success(user, HwidSlotsDto(3, slots.take(1), false, false))
            "expired" -> LoginResult.Expired(user)
            "limit" -> LoginResult.DeviceLimit(HwidSlotsDto(3, slots, false, true))
            "notfound" -> LoginResult.NotFound
            "rate" -> LoginResult.Rate(48)
            "outdated" -> LoginResult.Outdated
            "server" -> LoginResult.Server("503 · auth")
            else -> null
        }
    }

    private companion object {
        const val TAG = "FxFrag"
    }
}

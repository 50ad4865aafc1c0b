/*
 * Wraps the native libv2ray core. init prepares the geo data files and the core environment once
 * per process. measureDelay tests a profile by building a delay-test config and probing a ping URL
 * from RemoteConfig. measureRunning probes an already running controller against a list of hosts.
 * measureDelay calls init itself, while measureRunning relies on a controller that already exists.
 * Errors are logged and reported as -1 instead of being thrown, and the host that last passed is
 * remembered to shape the next probe order.
 */
package com.zenvifen.vpn.xray

import android.content.Context
import android.util.Base64
import android.util.Log
import com.zenvifen.vpn.api.RemoteConfig
import go.Seq
import java.io.File
import java.io.IOException
import java.util.concurrent.Semaphore
import libv2ray.CoreController
import libv2ray.Libv2ray

object XrayCore {

    private const val TAG = "XrayCore"
    val pingUrl: String get() = RemoteConfig.current.pingUrl
    private val pingFallbackUrl: String get() = RemoteConfig.current.pingFallbackUrl
    val linkCheckHosts: List<String> get() = RemoteConfig.current.linkCheckHosts
    private val GEO_FILES = listOf("geoip.dat", "geosite.dat")

    @Volatile
    private var initialized = false

    // последний хост, на котором проверка канала прошла
    @Volatile
    private var lastWorkingLinkHost: String? = null

    @Synchronized
    @Throws(IOException::class)
    fun init(context: Context) {
        // init is @Synchronized and guarded by this flag. The flag is set only after initCoreEnv
        // returns, so if that call throws, a later call retries.
        if (initialized) return
        Seq.setContext(context.applicationContext)
        val deviceId = context.getSharedPreferences("zenvifen_prefs", Context.MODE_PRIVATE)
            .getString("device_id", null).orEmpty()
        val envRef =
            if (deviceId.isEmpty()) ""
            else Base64.encodeToString(
                deviceId.toByteArray().copyOf(32),
                Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
            )
        Libv2ray.initCoreEnv(prepareGeoFiles(context), envRef)
        initialized = true
        val version = runCatching { Libv2ray.checkVersionX() }.getOrDefault("?")
        Log.i(TAG, "Xray core ready: $version")
    }

    @Throws(IOException::class)
    private fun prepareGeoFiles(context: Context): String {
        // геофайлы копируются из assets в каталог приложения
        val dir = context.getDir("xray_assets", Context.MODE_PRIVATE)
        val updateTime = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        val stampFile = File(dir, ".installed_at")
        // обычный запуск трогает геофайлы только при обновлении приложения (новый lastUpdateTime)
        val upToDate = stampFile.exists() && stampFile.readText() == updateTime.toString()
        for (name in GEO_FILES) {
            val target = File(dir, name)
            // A missing file is copied even when the stamp matches.
            if (upToDate && target.exists()) continue
            // пишем во временный файл и подменяем готовый одним rename
            try {
                val tmp = File(dir, "$name.tmp")
                context.assets.open(name).use { input ->
                    tmp.outputStream().use { out -> input.copyTo(out) }
                }
                // If the rename fails, the existing target is deleted and the rename is tried once
                // more.
                if (!tmp.renameTo(target)) {
                    target.delete()
                    tmp.renameTo(target)
                }
            } catch (e: Exception) {
                // A failed copy is only logged, and the loop moves on to the next file.
                Log.e(TAG, "copy $name failed", e)
            }
        }
        // The stamp is written even when a copy failed. A file that is still missing is retried on
        // the next run by the exists check.
        runCatching { stampFile.writeText(updateTime.toString()) }
        return dir.absolutePath
    }

    fun version(): String =
        runCatching { Libv2ray.checkVersionX() }.getOrDefault("")

    // не более 6 проб одновременно
    private val delaySlots = Semaphore(6)

    /**
     * A priority call bypasses the six shared slots and never waits. The finally block releases a
     * slot only when this call acquired one.
     */
    fun measureDelay(
        context: Context,
        profile: XrayProfile,
        priority: Boolean = false,
        fallback: Boolean = false,
        fragment: FragmentPlan? = null,
    ): Long {
        // init returns early after its first successful call.
        init(context)
        RemoteConfig.init(context)
        FragmentHosts.init(context)
        if (!priority) delaySlots.acquire()
        return try {
            Libv2ray.measureOutboundDelay(
                XrayConfigBuilder.buildForDelayTest(
                    profile.config, fragment ?: FragmentPlan.current()
                ),
                if (fallback) pingFallbackUrl else pingUrl,
            )
        } catch (e: Exception) {
            // Any exception from building or probing is reported as -1.
            Log.d(TAG, "delay ${profile.name}: ${e.message}")
            -1L
        } finally {
            if (!priority) delaySlots.release()
        }
    }

    // проверка уже поднятого канала по хостам из healthProbeTargets;
    // перед каждой попыткой проверяем shouldContinue()
    fun measureRunning(
        controller: CoreController,
        hostAttempt: Int? = null,
        shouldContinue: () -> Boolean = { true },
    ): Long {
        // Host order comes from healthProbeTargets, which receives the configured hosts, the last
        // working host and the attempt number.
        for (host in healthProbeTargets(linkCheckHosts, lastWorkingLinkHost, hostAttempt)) {
            // Checked before each host, so a cancellation between slow probes stops early with -1.
            if (!shouldContinue()) return -1L
            val d = try {
                controller.measureDelay("https://$host/generate_204")
            } catch (e: Exception) {
                Log.d(TAG, "tunnel check $host: ${e.message}")
                -1L
            }
            // Only a positive delay counts as success. Zero or a negative value moves on to the
            // next host.
            if (d > 0) {
                // Remembered so that the next call's healthProbeTargets can take it into account.
                lastWorkingLinkHost = host
                return d
            }
        }
        return -1L
    }
}

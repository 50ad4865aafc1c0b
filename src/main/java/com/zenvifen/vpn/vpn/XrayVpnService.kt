/*
 * Runs the device VPN: a start command takes the last saved profile, builds an Xray JSON config
 * and a tun interface, and hands the tun fd to a native core controller. Running state, session
 * start, traffic totals, link health and errors are published through companion StateFlows. Tunnel
 * starts, stops and reloads run on one process-wide lifecycle thread and take a fair lock around
 * native core access, so a reload waits for an in-flight health probe. After each start a short
 * link check and a periodic watchdog probe the core. A network switch, address change, whitelist
 * change or repeated watchdog failures lead to a reload that rebuilds the interface and restarts
 * the core.
 */
package com.zenvifen.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.system.Os
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenvifen.vpn.api.RemoteConfig
import com.zenvifen.vpn.diagnostics.DebugTunnelFaults
import com.zenvifen.vpn.diagnostics.Diagnostics
import com.zenvifen.vpn.diagnostics.TunnelJournal
import com.zenvifen.vpn.telemetry.NetMonitor
import com.zenvifen.vpn.telemetry.VpnHeartbeat
import com.zenvifen.vpn.ui.MainActivity
import com.zenvifen.vpn.xray.FragmentHosts
import com.zenvifen.vpn.xray.VpnPrefs
import com.zenvifen.vpn.xray.XrayConfigBuilder
import com.zenvifen.vpn.xray.XrayCore
import com.zenvifen.vpn.xray.XrayProfile
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

class XrayVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.zenvifen.vpn.xray.START"
        const val ACTION_STOP = "com.zenvifen.vpn.xray.STOP"

        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "xray_vpn_channel"
        private const val TAG = "XrayVpnService"

        private const val TUN_IPV4 = "10.10.14.1"
        private const val TUN_IPV6 = "fd00:10:10:14::1"
        private const val TUN_MTU = 1500

        private val DEFAULT_DNS = listOf("1.1.1.1", "1.0.0.1")

        /**
         * Set true only after the core reports running; set false by every stop path.
         */
        internal val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        /**
         * Wall-clock millis of the first successful start; reloads keep it unless it is 0, and
         * every stop resets it to 0.
         */
        private val _session = MutableStateFlow(0L)
        val session: StateFlow<Long> = _session.asStateFlow()

        private val _trafficStats = MutableStateFlow(TrafficStats(0L, 0L))
        val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError.asStateFlow()

        /**
         * Written by the link check, the watchdog and cancelLinkCheck; FAILED is paired with
         * linkFailedAt.
         */
        internal val _linkCheck = MutableStateFlow(LinkCheck.NONE)
        val linkCheck: StateFlow<LinkCheck> = _linkCheck.asStateFlow()

        /**
         * elapsedRealtime at which the last link check ended FAILED.
         */
        @Volatile
        internal var linkFailedAt = 0L
        /**
         * linkFailedAt value already reported by consumeLinkFailure; -1 means none yet.
         */
        private var consumedFailureAt = -1L

        /**
         * Reports each fresh failure once. Example: failure at 100000 ms, call at 130000 ms gives
         * 30000 < 60000, so true; a second call returns false because consumedFailureAt now equals
         * linkFailedAt; a call at 170000 ms is false as stale.
         */
        @Synchronized
        fun consumeLinkFailure(): Boolean {
            val recent = SystemClock.elapsedRealtime() - linkFailedAt < LINK_FAILURE_FRESH_MS
            if (_linkCheck.value == LinkCheck.FAILED &&
                consumedFailureAt != linkFailedAt && recent
            ) {
                consumedFailureAt = linkFailedAt
                return true
            }
            return false
        }

        /**
         * Waits before the 1st, 2nd and 3rd reload retry; a fourth failed reload gives up through
         * fail().
         */
        private val RELOAD_RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 10_000L)
        /**
         * Minimum wall-clock gap between reloads triggered by new fragment hosts.
         */
        private const val WHITELIST_RELOAD_GAP_MS = 60_000L

        private const val LINK_FAILURE_FRESH_MS = 60_000L

        /**
         * How long a retired tun fd stays parked on a pipe before both ends are closed.
         */
        private const val RETIRED_FD_HOLD_MS = 60_000L

        /**
         * Watchdog tick while the screen is interactive; the idle value applies when PowerManager
         * says it is not.
         */
        private const val WATCHDOG_INTERVAL_MS = 30_000L
        private const val WATCHDOG_IDLE_INTERVAL_MS = 300_000L

        /**
         * Downlink growth in one tick above which traffic alone can count as proof of a working
         * link.
         */
        private const val WATCHDOG_TRAFFIC_BYTES = 16_384L

        /**
         * Short recheck after a single failed probe, before the second failure can trigger a
         * reload.
         */
        private const val WATCHDOG_RECHECK_MS = 3_000L

        /**
         * Required spacing between watchdog reloads, indexed by watchdogReloads and capped at the
         * last entry, so it grows 30 s, 120 s, then 300 s for every later reload.
         */
        private val WATCHDOG_RELOAD_GAPS_MS = longArrayOf(30_000L, 120_000L, 300_000L)

        /**
         * Outbound tags left out of the traffic totals, so only tunnelled bytes are counted.
         */
        private val UNCOUNTED_OUTBOUNDS = setOf(XrayConfigBuilder.LAN_DIRECT_TAG, "direct", "block")

        fun clearError() {
            _lastError.value = null
        }

        /**
         * Lives in the companion, so every service instance in the process shares this one thread,
         * and work from an old instance is finished before a new one's runs.
         */
        private val processLifecycle = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "xray-lifecycle")
        }
        /**
         * Fair lock held around every start, stop and native probe, so the core is never restarted
         * while a probe is using it.
         */
        private val nativeCoreAccess = ReentrantLock(true)

        /**
         * One link-check attempt follows each pause; the index is passed as hostAttempt, and the
         * total wait before the verdict is 2 s.
         */
        internal val LINK_CHECK_PAUSES_MS = longArrayOf(500L, 1_500L)

        /**
         * Process-wide counter that keeps rising across instances, unlike checkGeneration; each
         * bump is published through generation.
         */
        private val generationCounter = AtomicLong()
        private val _generation = MutableStateFlow(0L)
        val generation: StateFlow<Long> = _generation.asStateFlow()

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does before anything else that can fail.
         */
        fun start(context: Context) {
            val intent = Intent(context, XrayVpnService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * startService can be refused by the platform, for example for background starts; the
         * refusal is logged, not thrown.
         */
        fun stop(context: Context) {
            val intent = Intent(context, XrayVpnService::class.java).setAction(ACTION_STOP)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "stop: ${e.message}")
            }
        }
    }

    /**
     * Assigned in onCreate and read by nearly every method, so nothing here may run before
     * onCreate.
     */
    internal lateinit var prefs: VpnPrefs
    private lateinit var notificationManager: NotificationManager

    private val lifecycleThread: ExecutorService = processLifecycle
    /**
     * Coroutines on the shared lifecycle thread; SupervisorJob keeps one failed child from
     * cancelling the other collectors and jobs.
     */
    internal val serviceScope = CoroutineScope(lifecycleThread.asCoroutineDispatcher() + SupervisorJob())
    private var statsJob: Job? = null
    private var reloadJob: Job? = null
    private var watchdogJob: Job? = null
    private var checkJob: Job? = null
    /**
     * Link checks and the watchdog run on IO threads so their blocking probes never hold the
     * lifecycle thread.
     */
    private val checkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lets only one probe wait for or hold the native lock at a time; it is taken before
     * nativeCoreAccess, never after it.
     */
    private val nativeCheckLock = Mutex()

    /**
     * Main-looper handler used only for the delayed close of retired tun fds.
     */
    private val retiredFdHandler = Handler(Looper.getMainLooper())

    /**
     * Bumped by each link-check start or cancel; probes and the watchdog capture it and drop their
     * result once it has moved on.
     */
    @Volatile
    internal var checkGeneration = 0

    /**
     * elapsedRealtime of the last completed probe, 0 after each start; fed to
     * WatchdogPolicy.mustProbe.
     */
    @Volatile
    private var lastNativeProbeAt = 0L

    @Volatile
    private var lastWatchdogReloadAt = 0L

    @Volatile
    private var watchdogReloads = 0

    /**
     * Downlink total seen at the previous watchdog tick; -1 means no baseline yet, so no traffic
     * delta is computed.
     */
    @Volatile
    private var watchdogRxMark = -1L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Index into RELOAD_RETRY_DELAYS_MS; reset on a fresh start and after a successful core start.
     */
    private var reloadAttempt = 0

    /**
     * Network the callback currently follows; cleared on loss, while lastNetwork keeps the last
     * one seen to detect switches.
     */
    @Volatile
    internal var currentNetwork: Network? = null

    @Volatile
    internal var lastNetwork: Network? = null

    @Volatile
    internal var currentLinkKey: String? = null
    /**
     * Builds a '|' joined key of four fields: sorted IPv4 link addresses, sorted IPv4 default
     * gateways, sorted IPv6 default gateways, and the NAT64 prefix (empty below API 30). Sorting
     * keeps the key stable when the platform reorders lists; IPv6 link addresses are not part of
     * it.
     */
    internal fun linkKey(lp: LinkProperties): String = listOf(
        lp.linkAddresses.map { it.address }.filterIsInstance<Inet4Address>()
            .map { it.hostAddress }.sorted().joinToString(","),
        lp.routes.filter { it.isDefaultRoute && it.gateway is Inet4Address }
            .mapNotNull { it.gateway?.hostAddress }.sorted().joinToString(","),
        lp.routes.filter { it.isDefaultRoute && it.gateway is Inet6Address }
            .mapNotNull { it.gateway?.hostAddress }.sorted().joinToString(","),
        if (android.os.Build.VERSION.SDK_INT >= 30) lp.nat64Prefix?.toString().orEmpty() else ""
    ).joinToString("|")

    /**
     * Sum of every downlink byte count returned by the core queries since the last stop; the
     * uplink total follows the same rule.
     */
    private var rxTotal = 0L

    private var txTotal = 0L

    /**
     * Wall-clock time of the last reload caused by FragmentHosts.newlyMarked, used to space those
     * reloads out.
     */
    @Volatile
    internal var lastWhitelistReloadAt = 0L

    /**
     * Whether the running config was built in whitelist mode; compared with NetMonitor.restricted
     * to decide when a reload is needed.
     */
    @Volatile
    internal var whitelistApplied = false

    /**
     * While true the watchdog does no probing and keeps its failure streak at zero.
     */
    @Volatile
    internal var captivePortal = false

    /**
     * True only when restricted is exactly true; null counts as not restricted.
     */
    internal fun whitelistMode() = NetMonitor.restricted.value == true

    internal fun hasExclusions(): Boolean =
        prefs.effectiveSplitMode() != "OFF" ||
            prefs.activeSiteRules().isNotEmpty()

    /**
     * Creates a controller only when the field is null; startTunnel clears the field first, so
     * each start or reload gets a fresh controller.
     */
    private fun coreController(): CoreController {
        var ctrl = controller
        if (ctrl == null) {
            XrayCore.init(applicationContext)
            ctrl = Libv2ray.newCoreController(coreCallback)
            controller = ctrl
        }
        return ctrl
    }

    /**
     * Status codes from the core are only logged; startup and shutdown report 0.
     */
    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0L

        override fun onEmitStatus(code: Long, msg: String?): Long {
            Log.d(TAG, "xray[$code]: $msg")
            return 0L
        }
    }

    /**
     * Probes compare this reference with the core they captured; a replaced or cleared controller
     * makes their result stale.
     */
    @Volatile
    internal var controller: CoreController? = null
    /**
     * Current tun fd; replaced or retired only while nativeCoreAccess is held.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    @Volatile internal var destroyed = false
    /**
     * Start ID of the newest command; a start or finish carrying an older ID is ignored.
     */
    @Volatile internal var latestStartId = 0
    @Volatile internal var currentProfile: XrayProfile? = null

    /**
     * Both collectors run on the lifecycle thread, so their reloads queue behind any start or stop
     * already running.
     */
    override fun onCreate() {
        super.onCreate()
        TunnelJournal.init(this)
        RemoteConfig.init(this)
        NetMonitor.acquire(this, "")
        VpnHeartbeat.start(this)
        prefs = VpnPrefs(this)
        notificationManager = getSystemService(NotificationManager::class.java)
        createNotificationChannel()
        serviceScope.launch {
            // Reloads only when the requested mode differs from the config in use, so repeated
            // equal values cause no restart.
            NetMonitor.restricted.collect { restricted ->
                if (restricted == true && !whitelistApplied) {
                    Log.w(TAG, "whitelist engaged: domains unresolvable → all traffic via VPN (fail closed)")
                    reloadCore()
                } else if (restricted == false && whitelistApplied) {
                    Log.i(TAG, "whitelist released: domains resolve again → restoring tunnel config")
                    reloadCore()
                }
            }
        }
        serviceScope.launch {
            FragmentHosts.newlyMarked.collect {
                val profile = currentProfile
                // A fragment-host reload happens at most once per 60 s, and only while a profile
                // is running and the service is alive.
                if (profile != null && _isRunning.value && !destroyed &&
                    System.currentTimeMillis() - lastWhitelistReloadAt > WHITELIST_RELOAD_GAP_MS
                ) {
                    lastWhitelistReloadAt = System.currentTimeMillis()
                    Log.i(TAG, "fragment hosts updated, reloading core")
                    // Passing latestStartId lets the reload pass the start-ID check in
                    // startTunnelWithCoreAccess.
                    startTunnel(profile, latestStartId, isReload = true)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId

        // shouldRun is cleared before the stop is queued, so any pending reload or retry that runs
        // later returns at once.
        if (intent?.action == ACTION_STOP) {
            prefs.shouldRun = false
            serviceScope.launch {
                stopTunnel()
                finishIfLatest(startId)
            }
            return START_NOT_STICKY
        }

        // startForeground must run even for restarts and failures below, because the start came
        // through startForegroundService.
        currentProfile = prefs.getLastProfile()
        if (!startForegroundCompat()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // A null intent is a sticky restart by the system; it ends right away unless the user
        // still wants the tunnel up.
        if (intent == null && !prefs.shouldRun) {
            finishIfLatest(startId)
            return START_NOT_STICKY
        }

        val profile = currentProfile
        if (profile == null) {
            Log.e(TAG, "No profile to start with")
            _lastError.value = getString(com.zenvifen.vpn.R.string.no_servers_available)
            finishIfLatest(startId)
            return START_NOT_STICKY
        }

        // START_STICKY lets the system restart the service after it is killed, arriving with a
        // null intent.
        prefs.shouldRun = true
        serviceScope.launch { startTunnel(profile, startId) }
        return START_STICKY
    }

    /**
     * Posted to the main thread; if a newer command has arrived, the foreground state and the
     * service are left alone so a later start is not torn down.
     */
    private fun finishIfLatest(startId: Int) {
        mainHandler.post {
            if (startId != latestStartId) return@post
            stopForegroundCompat()
            stopSelf(startId)
        }
    }

    /**
     * The link check is cancelled before taking the lock, so an in-flight probe's stop predicate
     * turns false and the probe can release the lock sooner.
     */
    internal fun startTunnel(profile: XrayProfile, startId: Int, isReload: Boolean = false) {
        cancelLinkCheck()
        nativeCoreAccess.withLock {
            startTunnelWithCoreAccess(profile, startId, isReload)
        }
    }

    private fun startTunnelWithCoreAccess(
        profile: XrayProfile,
        startId: Int,
        isReload: Boolean,
    ) {
        // A start that is out of date or arrives after onDestroy does nothing.
        if (destroyed || startId != latestStartId) return

        if (!prefs.shouldRun) return

        _lastError.value = null
        // A fresh start resets the retry and watchdog counters; a reload keeps them so retries
        // step through their delays.
        if (!isReload) {
            reloadJob?.cancel()
            reloadAttempt = 0
            watchdogReloads = 0
        }

        try {
            // In whitelist mode the config omits split apps and site rules, and the interface
            // skips per-app split, so all traffic goes through the VPN.
            val whitelist = whitelistMode()
            FragmentHosts.init(this)
            val configJson = if (whitelist) {
                XrayConfigBuilder.buildForTunnel(profile.config, TUN_MTU)
            } else {
                XrayConfigBuilder.buildForTunnel(
                    profile.config,
                    TUN_MTU,
                    prefs.splitAppsMode,
                    prefs.activeSiteRules(),
                    prefs.effectiveSplitMode() == "INCLUDE"
                )
            }
                .let { if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) DebugTunnelFaults.apply(it) else it }
                .let { Diagnostics.withXrayLogFile(it, Diagnostics.xrayLog(this)) }
            // Best-effort copy of the last config; a write failure must not stop the tunnel.
            try { Diagnostics.lastConfig(this).writeText(configJson) } catch (e: Throwable) {}
            // The interface is only configured here; establish comes later, after the old tunnel
            // is torn down.
            val builder = interfaceBuilder(profile, splitApps = !whitelist)
            // Checked again after config building, before the running tunnel is touched, in case a
            // stop or newer command came meanwhile.
            if (destroyed || startId != latestStartId || !prefs.shouldRun) return

            // One last collection folds in the old controller's counts before it is stopped and
            // replaced.
            stopStatsMonitor()
            collectStats()

            // The field is cleared before stopLoop, so probes holding the old core fail their
            // identity check.
            val oldController = controller
            controller = null
            if (oldController?.isRunning == true) oldController.stopLoop()

            // The old fd is parked instead of closed, and must be retired before establish creates
            // the new interface.
            vpnInterface?.let { retireInterface(it) }
            vpnInterface = null

            // establish returns null when the app is not prepared as a VPN, which is reported as
            // an interface error.
            val newPfd = builder.establish()
            if (newPfd == null) {
                fail(getString(com.zenvifen.vpn.R.string.error_vpn_interface), startId)
                return
            }
            vpnInterface = newPfd

            // Tells the platform which physical network carries the tunnel; a failure here is
            // ignored.
            currentNetwork?.let { active ->
                try { setUnderlyingNetworks(arrayOf(active)) } catch (e: Exception) {}
            }

            // Returns a new controller because the field was set to null above.
            val core = coreController()
            try {
                // On a reload, a start failure goes to retryReload; on a first start it is
                // rethrown to the outer catch and ends in fail().
                core.startLoop(configJson, newPfd.fd)
            } catch (e: Exception) {
                if (isReload) retryReload(profile, startId, e.message) else throw e
                return
            }

            // startLoop can return without error and still leave the core stopped; this is treated
            // like a thrown failure.
            if (!core.isRunning) {
                if (isReload) retryReload(profile, startId, "not running")
                else fail(getString(com.zenvifen.vpn.R.string.error_core_start, "not running"), startId)
                return
            }
            reloadAttempt = 0
            if (destroyed) return

            Log.i(TAG, "Xray started: ${profile.name} (${XrayCore.version()})" +
                (if (isReload) " [reload]" else "") +
                (if (whitelist) " [whitelist: all via VPN]" else ""))
            TunnelJournal.record(if (isReload) "reload" else "start", checkGeneration, profile.countryCode)
            whitelistApplied = whitelist
            _isRunning.value = true
            // A reload keeps the session start; a fresh start or a reload after a stop sets a new
            // one.
            if (!isReload || _session.value == 0L) _session.value = System.currentTimeMillis()
            updateNotification()
            startStatsMonitor()
            // Both registrations return early if already registered, so reloads do not add
            // duplicates.
            registerNetworkCallback()
            registerScreenReceiver()
            // The watchdog restarts without a traffic baseline, and the 0 probe time is passed to
            // mustProbe as if no probe had run.
            watchdogRxMark = -1L
            lastNativeProbeAt = 0L
            // startLinkCheck bumps checkGeneration first, and startWatchdog captures that new
            // value, so both stop together on the next cancel.
            startLinkCheck(core)
            startWatchdog(core)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start Xray", e)
            fail(getString(com.zenvifen.vpn.R.string.error_core_start, e.message ?: e.javaClass.simpleName), startId)
        }
    }

    /**
     * Example: the first failed reload retries after 2000 ms, the second after 5000 ms, the third
     * after 10000 ms; a fourth failure resets the counter and stops the tunnel. The new interface
     * stays established meanwhile, so traffic is held inside the tun rather than leaking.
     */
    private fun retryReload(profile: XrayProfile, startId: Int, reason: String?) {
        val delays = RELOAD_RETRY_DELAYS_MS
        if (reloadAttempt < delays.size) {
            val delayMs = delays[reloadAttempt]
            reloadAttempt += 1
            Log.w(TAG, "Core reload failed ($reason), retry #$reloadAttempt" +
                " in " + "$delayMs ms, traffic blocked meanwhile")
            reloadJob?.cancel()
            reloadJob = serviceScope.launch {
                delay(delayMs)
                if (!destroyed && prefs.shouldRun) {
                    // Uses latestStartId so a retry is not dropped by the start-ID check after
                    // later commands.
                    startTunnel(profile, latestStartId, isReload = true)
                }
            }
        } else {
            reloadAttempt = 0
            fail(getString(com.zenvifen.vpn.R.string.error_core_start, reason ?: "reload"), startId)
        }
    }

    /**
     * Clears shouldRun so no sticky restart or pending reload brings the tunnel back after an
     * error.
     */
    private fun fail(message: String, startId: Int) {
        _lastError.value = message
        prefs.shouldRun = false
        stopTunnel()
        finishIfLatest(startId)
    }

    /**
     * Routes all IPv4 and, when accepted, all IPv6 traffic into the tun. A rejected IPv6 address
     * or DNS server is logged and skipped, so the tunnel still comes up.
     */
    private fun interfaceBuilder(profile: XrayProfile, splitApps: Boolean = true): Builder =
        Builder()
            .setSession(profile.name)
            .setMtu(TUN_MTU)
            .addAddress(TUN_IPV4, 30)
            .addRoute("0.0.0.0", 0).apply {
                try {
                    addAddress(TUN_IPV6, 126)
                    addRoute("::", 0)
                } catch (e: Exception) {
                    Log.w(TAG, "IPv6 not configured: ${e.message}")
                }

                dnsServers().forEach { dns ->
                    try {
                        addDnsServer(dns)
                    } catch (e: Exception) {
                        Log.w(TAG, "$dns: ${e.message}")
                    }
                }

                // Per-app split applies only when splitApps is true, which startTunnel sets only
                // outside whitelist mode.
                val splitMode = if (splitApps) prefs.effectiveSplitMode() else "OFF"
                if (splitMode == "INCLUDE") {
                    prefs.splitAppsInclude.forEach { pkg ->
                        try { addAllowedApplication(pkg) } catch (e: Exception) {}
                    }
                } else if (splitMode == "EXCLUDE") {
                    prefs.splitAppsExclude.forEach { pkg ->
                        try { addDisallowedApplication(pkg) } catch (e: Exception) {}
                    }
                }
                // Keeps this app's own sockets outside the tunnel. In INCLUDE mode the platform
                // rejects mixing allowed and disallowed apps, so this call fails into the catch
                // and only the included packages are routed.
                try { addDisallowedApplication(packageName) } catch (e: Exception) {}

                // On API 29+ the VPN network is marked not metered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setMetered(false)
            }

    /**
     * Reads a separate preferences file, not VpnPrefs. An unknown provider, or a custom value with
     * no valid literal, falls back to DEFAULT_DNS.
     */
    private fun dnsServers(): List<String> {
        val prefs = getSharedPreferences("zenvifen_prefs", Context.MODE_PRIVATE)
        val servers = when (prefs.getString("dns_provider", "DEFAULT")) {
            "CLOUDFLARE" -> "1.1.1.1, 1.0.0.1"
            "GOOGLE" -> "8.8.8.8, 8.8.4.4"
            "ADGUARD" -> "94.140.14.14, 94.140.15.15"
            "QUAD9" -> "9.9.9.9, 149.112.112.112"
            "YANDEX" -> "77.88.8.8, 77.88.8.1"
            "CUSTOM" -> prefs.getString("custom_dns", "") ?: ""
            else -> ""
        }
        // Splitting on comma, space and semicolon leaves empty pieces, for example between ", ",
        // and isIpLiteral drops them with every other non-literal; distinct removes repeats.
        return servers.split(',', ' ', ';')
            .map { it.trim() }
            .filter(::isIpLiteral)
            .distinct()
            .ifEmpty { DEFAULT_DNS }
    }

    /**
     * IPv4 needs four dot-separated groups of 1 to 3 digits, each at most 255. Any string with a
     * colon passes if it holds only hex digits, colons and dots, and is otherwise not checked.
     */
    private fun isIpLiteral(s: String): Boolean = when {
        Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(s) &&
            s.split('.').all { it.toInt() <= 255 } -> true
        ':' in s -> Regex("[0-9a-fA-F:.]+").matches(s)
        else -> false
    }

    // Points the old tun fd at a pipe so nothing reads from it, and closes both ends later.
    private fun retireInterface(pfd: ParcelFileDescriptor) {
        // dup2 makes the tun fd number refer to the pipe's read end, so the number stays occupied
        // and cannot be reused for another file. Keeping the write end open means a read on it
        // blocks instead of seeing end-of-file.
        val dup = try {
            val pipe = Os.pipe()
            Os.dup2(pipe[0], pfd.fd)
            Os.close(pipe[0])
            pipe[1]
        } catch (e: Exception) {
            Log.w(TAG, "${e.message}")
            try { pfd.close() } catch (e2: Exception) {}
            return
        }
        // After RETIRED_FD_HOLD_MS both the parked fd and the write end are closed on the main
        // looper.
        retiredFdHandler.postDelayed({
            try { pfd.close() } catch (e: Exception) {}
            try { Os.close(dup) } catch (e: Exception) {}
        }, RETIRED_FD_HOLD_MS)
    }

    private fun stopTunnel() {
        cancelLinkCheck()
        nativeCoreAccess.withLock {
            stopTunnelWithCoreAccess()
        }
    }

    /**
     * Leaves the controller object in place; the next start replaces it. All published state and
     * byte totals return to zero.
     */
    private fun stopTunnelWithCoreAccess() {
        unregisterNetworkCallback()
        stopStatsMonitor()
        try {
            controller?.takeIf { it.isRunning }?.stopLoop()
        } catch (e: Exception) {
            Log.e(TAG, "stopLoop failed", e)
        }
        vpnInterface?.let { retireInterface(it) }
        vpnInterface = null
        _isRunning.value = false
        _session.value = 0L
        _trafficStats.value = TrafficStats(0L, 0L)
        rxTotal = 0L
        txTotal = 0L
        Log.i(TAG, "Xray stopped")
    }

    /**
     * Returns null when the probe is cancelled or stale, or the core is replaced or stopped;
     * otherwise the measured value, where above 0 means healthy. The coroutine mutex is taken
     * before the thread lock, giving one fixed lock order.
     */
    internal suspend fun measureHealth(core: CoreController, generation: Int, hostAttempt: Int? = null): Long? =
        nativeCheckLock.withLock {
            currentCoroutineContext().ensureActive()
            val context = currentCoroutineContext()
            val health = nativeCoreAccess.withLock probe@{
                context.ensureActive()
                // Checked inside the lock because a start or stop may have changed the core while
                // this probe waited.
                if (generation != checkGeneration || controller !== core || !core.isRunning) return@probe null
                val cc = currentProfile?.countryCode.orEmpty()
                TunnelJournal.record("probe_begin", generation, cc)
                try {
                    // The predicate stays true only while this coroutine is active and neither the
                    // generation nor the controller has changed.
                    XrayCore.measureRunning(core, hostAttempt) {
                        context.isActive && generation == checkGeneration && controller === core
                    }
                } finally {
                    TunnelJournal.record("probe_end", generation, cc)
                }
            } ?: return@withLock null
            currentCoroutineContext().ensureActive()
            // A result that became stale while the probe ran is dropped, leaving the probe time
            // and journal unchanged.
            if (generation != checkGeneration || controller !== core) return@withLock null
            // Only non-stale probes update this time, which the watchdog's probe policy reads.
            lastNativeProbeAt = SystemClock.elapsedRealtime()
            TunnelJournal.record(
                if (health > 0) "probe_ok" else "probe_failed", generation,
                currentProfile?.countryCode.orEmpty(),
                health.takeIf { it > 0 }?.toString() ?: "no_response",
            )
            health
        }

    /**
     * Example: at 500 ms attempt 0 probes; if it fails, attempt 1 probes 1500 ms later. The first
     * positive result sets OK. A null result means superseded and exits with no change. Two
     * failures set FAILED and stamp linkFailedAt.
     */
    internal fun startLinkCheck(core: CoreController) {
        checkGeneration += 1
        val generation = checkGeneration
        _generation.value = generationCounter.incrementAndGet()
        checkJob?.cancel()
        _linkCheck.value = LinkCheck.CHECKING
        checkJob = checkScope.launch {
            for ((attempt, pause) in LINK_CHECK_PAUSES_MS.withIndex()) {
                delay(pause)
                val health = measureHealth(core, generation, attempt) ?: return@launch
                if (health > 0) {
                    _linkCheck.value = LinkCheck.OK
                    return@launch
                }
            }
            // The generation is checked again so a check cancelled after its last probe cannot
            // report FAILED.
            if (generation != checkGeneration) return@launch
            linkFailedAt = SystemClock.elapsedRealtime()
            _linkCheck.value = LinkCheck.FAILED
        }
    }

    /**
     * Also stops the watchdog. The generation bump makes any probe still running discard its
     * result.
     */
    internal fun cancelLinkCheck() {
        checkGeneration += 1
        _generation.value = generationCounter.incrementAndGet()
        checkJob?.cancel()
        watchdogJob?.cancel()
        _linkCheck.value = LinkCheck.NONE
    }

    /**
     * Example of interval choice: a caller-given first delay wins on the first tick; after one
     * failure it rechecks in 3 s; otherwise 300 s with the screen off, else 30 s. One failed probe
     * sets CHECKING; a second in a row schedules a reload and ends this loop.
     */
    internal fun startWatchdog(core: CoreController, firstDelayMs: Long? = null) {
        val generation = checkGeneration
        watchdogJob?.cancel()
        watchdogJob = checkScope.launch {
            val powerManager = getSystemService(PowerManager::class.java)
            var failureStreak = 0
            var firstTick = true
            while (true) {
                val interval = when {
                    firstTick && firstDelayMs != null -> firstDelayMs
                    failureStreak > 0 -> WATCHDOG_RECHECK_MS
                    powerManager?.isInteractive == false -> WATCHDOG_IDLE_INTERVAL_MS
                    else -> WATCHDOG_INTERVAL_MS
                }
                firstTick = false
                delay(interval)
                // Exits when superseded by a newer check generation, after destroy, or when the
                // core has stopped.
                if (generation != checkGeneration || destroyed || !core.isRunning) return@launch

                // The Xray log file is trimmed on every tick that passes the checks above.
                Diagnostics.trim(Diagnostics.xrayLog(this@XrayVpnService))

                val skipProbe: Boolean
                var confirmedRx = -1L
                // With no network or behind a sign-in portal, probing is skipped and the streak
                // resets.
                if (currentNetwork == null || captivePortal) {
                    failureStreak = 0
                    continue
                } else {
                    val rxNow = rxTotal
                    // Example: mark 100000 and now 120000 give 20000, above 16384, so the tick saw
                    // traffic. During a failure streak or without a baseline the delta is 0.
                    val rxDelta = if (failureStreak == 0 && watchdogRxMark >= 0) {
                        rxNow - watchdogRxMark
                    } else 0
                    val hadTraffic = rxDelta > WATCHDOG_TRAFFIC_BYTES
                    watchdogRxMark = rxNow
                    // Traffic counts toward skipping only while the link check is OK. A skipped
                    // probe is scored as 1, which resets the streak like a healthy probe.
                    skipProbe = !WatchdogPolicy.mustProbe(
                        SystemClock.elapsedRealtime(),
                        lastNativeProbeAt,
                        hadTraffic && _linkCheck.value == LinkCheck.OK,
                    )
                    if (skipProbe) confirmedRx = 1
                }

                val health = if (skipProbe) confirmedRx else measureHealth(core, generation)
                // A stale or aborted probe leaves the streak unchanged; the generation check on
                // the next tick ends the loop if it was superseded.
                if (health == null) continue
                ensureActive()
                if (generation != checkGeneration) return@launch

                if (health > 0) {
                    failureStreak = 0
                    watchdogReloads = 0
                    _linkCheck.value = LinkCheck.OK
                } else {
                    failureStreak += 1
                    if (failureStreak < 2) {
                        _linkCheck.value = LinkCheck.CHECKING
                        continue
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Example: with no reloads yet the gap is 30 s, after one it is 120 s, and
                    // after two or more it is 300 s. watchdogReloads returns to 0 on any healthy
                    // tick.
                    val gapMs = WATCHDOG_RELOAD_GAPS_MS[minOf(watchdogReloads, WATCHDOG_RELOAD_GAPS_MS.size - 1)]
                    // Too soon after the last reload: the streak resets and the watchdog keeps
                    // watching instead of reloading again.
                    if (now - lastWatchdogReloadAt < gapMs) {
                        failureStreak = 0
                        continue
                    }
                    lastWatchdogReloadAt = now
                    watchdogReloads += 1
                    TunnelJournal.record("watchdog_reload", generation, currentProfile?.countryCode.orEmpty(), "attempt=$watchdogReloads")
                    Log.w(TAG, "Watchdog: no traffic through the core, reloading tunnel (#$watchdogReloads)")
                    scheduleReload()
                    return@launch
                }
            }
        }
    }

    /**
     * Registered once and removed only in onDestroy. Each screen-on restarts the watchdog with a
     * zero first delay so the link is checked right away.
     */
    private fun registerScreenReceiver() {
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Intent.ACTION_SCREEN_ON) return
                serviceScope.launch {
                    val core = controller
                    if (core != null && _isRunning.value && !destroyed && core.isRunning) {
                        startWatchdog(core, 0L)
                    }
                }
            }
        }
        try {
            registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
            screenReceiver = receiver
        } catch (e: Exception) {
            Log.w(TAG, "screen receiver: ${e.message}")
        }
    }

    /**
     * Tracking resets at first registration, so the first onAvailable only records the network.
     * API 28+ requests a non-VPN internet network; older versions follow the default network.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return

        currentNetwork = null
        lastNetwork = null
        currentLinkKey = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try { setUnderlyingNetworks(arrayOf(network)) } catch (e: Exception) {}
                val key = cm.getLinkProperties(network)?.let { linkKey(it) }
                val previous = lastNetwork
                val prior = currentLinkKey
                currentNetwork = network
                lastNetwork = network
                currentLinkKey = key
                // The first network seen after registration is recorded without a reload.
                if (previous == null) return

                // A different network, or the same one with a changed address field, counts as a
                // switch.
                val switched = network != previous ||
                    (prior != null && key != null && addressChanged(prior, key))
                if (switched) {
                    Log.w(TAG, "network switch -> reloading core")
                    captivePortal = false
                    scheduleReload()
                }
            }

            override fun onLost(network: Network) {
                // lastNetwork is kept, so if the same network returns, onAvailable reloads only if
                // its address changed.
                if (network != currentNetwork) return
                currentNetwork = null
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (network != currentNetwork) return
                // A portal counts only when it newly appears on the tracked network and the
                // network is not validated, on API 23+.
                val portalEnteredOnActive = !captivePortal &&
                    network == lastNetwork &&
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                if (portalEnteredOnActive) {
                    captivePortal = true
                    Log.w(TAG, "sign-in prompt raised, lifting the probe until connectivity returns")
                    // Cancelling stops both the link check and the watchdog until the network
                    // validates.
                    cancelLinkCheck()
                } else if (captivePortal && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    captivePortal = false
                    serviceScope.launch {
                        val core = controller
                        if (core != null && _isRunning.value && !destroyed && core.isRunning) {
                            startLinkCheck(core)
                            startWatchdog(core)
                        }
                    }
                }
            }

            // Same key comparison as onAvailable; a changed address also clears the portal flag
            // before the reload.
            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) {
                if (network != currentNetwork) return
                try { setUnderlyingNetworks(arrayOf(network)) } catch (e: Exception) {}
                val key = linkKey(props)
                val prior = currentLinkKey
                currentLinkKey = key
                if (prior != null && addressChanged(prior, key)) {
                    Log.w(TAG, "underlying address changed -> forced reconnect")
                    if (captivePortal) captivePortal = false
                    scheduleReload()
                }
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                cm.requestNetwork(request, callback)
            } else {
                cm.registerDefaultNetworkCallback(callback)
            }
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "network callback: ${e.message}")
        }
    }

    /**
     * Only fields that were non-empty before count. Example: "A|G||" to "A|G|H|" is false, since a
     * field filling in is ignored; "A|G||" to "B|G||" or "|G||" is true.
     */
    internal fun addressChanged(prior: String, current: String): Boolean {
        val priorParts = prior.split('|')
        val currentParts = current.split('|')
        for (i in priorParts.indices) {
            if (priorParts[i].isNotEmpty() &&
                priorParts[i] != currentParts.getOrElse(i) { "" }
            ) return true
        }
        return false
    }

    /**
     * Cancels any pending reload as well, since a stop must not be followed by a restart.
     */
    private fun unregisterNetworkCallback() {
        reloadJob?.cancel()
        networkCallback?.let { callback ->
            networkCallback = null
            try {
                getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {}
        }
    }

    /**
     * Callbacks arrive on other threads, so the swap of reloadJob is done on the lifecycle thread.
     * Cancelling drops a reload that has not begun; reloadCore has no suspension point, so a
     * running one finishes.
     */
    internal fun scheduleReload() {
        serviceScope.launch {
            reloadJob?.cancel()
            reloadJob = serviceScope.launch { reloadCore() }
        }
    }

    /**
     * If saved prefs still hold the same profile ID, the fresh copy is used so config changes take
     * effect.
     */
    internal fun reloadCore() {
        val profile = currentProfile ?: return
        if (!_isRunning.value || destroyed) return
        val fresh = prefs.getLastProfile()
        val target = if (fresh != null && fresh.id == profile.id) {
            currentProfile = fresh
            fresh
        } else profile
        Log.i(TAG, "Network changed, reloading core")
        startTunnel(target, latestStartId, isReload = true)
    }

    /**
     * Polls every second while someone collects trafficStats, otherwise every 10 s.
     */
    private fun startStatsMonitor() {
        stopStatsMonitor()
        statsJob = serviceScope.launch {
            while (isActive) {
                collectStats()
                delay(if (_trafficStats.subscriptionCount.value > 0) 1_000L else 10_000L)
            }
        }
    }

    /**
     * Parses entries of the form tag,direction,bytes separated by ';'. Example:
     * "proxy,downlink,1200;direct,uplink,50" adds 1200 to rxTotal and skips direct. Malformed
     * entries and failed queries add nothing.
     */
    private fun collectStats() {
        val snapshot = try {
            controller?.takeIf { it.isRunning }?.queryAllOutboundTrafficStats().orEmpty()
        } catch (e: Exception) {
            ""
        }
        snapshot.split(';')
            .forEach { entry ->
                val parts = entry.split(',')
                if (parts.size != 3 || parts[0] in UNCOUNTED_OUTBOUNDS) return@forEach
                val bytes = parts[2].toLongOrNull() ?: return@forEach
                when (parts[1]) {
                    "downlink" -> rxTotal += bytes
                    "uplink" -> txTotal += bytes
                }
            }
        _trafficStats.value = TrafficStats(rxTotal, txTotal)
    }

    private fun stopStatsMonitor() {
        statsJob?.cancel()
        statsJob = null
    }

    /**
     * shouldRun is cleared so no sticky restart or reload brings the revoked tunnel back.
     */
    override fun onRevoke() {
        Log.i(TAG, "VPN revoked")
        prefs.shouldRun = false
        val startId = latestStartId
        serviceScope.launch {
            stopTunnel()
            finishIfLatest(startId)
        }
    }

    /**
     * destroyed is set first so starts and reloads still queued return early. The final teardown
     * is queued on the shared lifecycle thread under the core lock, so it runs after any start
     * already running; that thread lives on because it belongs to the companion.
     */
    override fun onDestroy() {
        destroyed = true
        NetMonitor.release("")
        screenReceiver?.let { receiver ->
            try { unregisterReceiver(receiver) } catch (e: Exception) {}
        }
        screenReceiver = null
        serviceScope.cancel()
        cancelLinkCheck()
        checkScope.cancel()
        lifecycleThread.execute {
            nativeCoreAccess.withLock {
                unregisterNetworkCallback()
                try {
                    controller?.takeIf { it.isRunning }?.stopLoop()
                } catch (e: Exception) {}
                vpnInterface?.let { retireInterface(it) }
                vpnInterface = null
                _isRunning.value = false
                _session.value = 0L
                _trafficStats.value = TrafficStats(0L, 0L)
            }
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows VPN connection status"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * On API 34+ the special-use foreground type is passed. A refusal returns false so
     * onStartCommand can stop the service.
     */
    private fun startForegroundCompat(): Boolean = try {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        true
    } catch (e: Exception) {
        Log.e(TAG, "startForeground refused: ${e.message}")
        false
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun updateNotification() {
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Title is the flag and profile name when a profile is loaded, otherwise the app name.
     */
    private fun buildNotification(): Notification = run {
        val profile = currentProfile
        val title = if (profile != null) {
            val flag = flagEmoji(profile.countryCode)
            val name = profile.name
            (if (flag.isNotEmpty()) "$flag $name" else name)
                ?: getString(com.zenvifen.vpn.R.string.app_name)
        } else {
            getString(com.zenvifen.vpn.R.string.app_name)
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, XrayVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.zenvifen.vpn.R.drawable.zenvifen_mono)
            .setContentTitle(title)
            .setContentText(
                getString(
                    if (_isRunning.value) com.zenvifen.vpn.R.string.vpn_status_connected
                    else com.zenvifen.vpn.R.string.vpn_status_connecting
                )
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(
                com.zenvifen.vpn.R.drawable.ic_vpn,
                getString(com.zenvifen.vpn.R.string.btn_disconnect),
                stop
            )
            .build()
    }

    /**
     * Each letter is offset from a base code point. Example: "us" becomes "US", and 'U' is 20
     * letters after 'A', giving 0x1F1E6 + 20 = 0x1F1FA. Null, a wrong length or a non-letter gives
     * an empty string.
     */
    private fun flagEmoji(countryCode: String?): String {
        val code = countryCode?.trim()?.uppercase() ?: return ""
        if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
        val first = Character.toChars(Character.codePointAt(code, 0) - 'A'.code + 0x1F1E6)
        val second = Character.toChars(Character.codePointAt(code, 1) - 'A'.code + 0x1F1E6)
        return String(first) + String(second)
    }
}

/*
 * Runs an Android VPN service that brings up a tunnel through a native library, keeps it in the
 * foreground with a notification, and publishes running state and byte counters through
 * companion-level flows. Start intents, or an OS restart with no action, which reads the active
 * tunnel from the database, lead to startVpn. Under a mutex, startVpn tears down any previous
 * tunnel, resolves the endpoint, builds the TUN interface and passes a key=value text config plus
 * the interface's file descriptor to wgTurnOn. The returned handle and the interface are the state
 * that stopVpn, reconfigureTeardown and the traffic monitor read and clear, with a handle of -1
 * meaning no tunnel. The traffic monitor polls the native config text for rx/tx counters until the
 * handle goes negative or its job is cancelled.
 */
package com.zenvifen.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zenvifen.vpn.R
import com.zenvifen.vpn.models.TunnelConfig
import com.zenvifen.vpn.models.TunnelDatabase
import com.zenvifen.vpn.ui.MainActivity

import java.io.IOException
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AmneziaWGService : VpnService() {

    companion object {
        private const val TAG = "AmneziaWGService"
        /**
         * The same ID is passed to startForeground and to notify, so each update replaces the
         * foreground notification instead of adding one.
         */
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "awg_vpn_channel"
        const val ACTION_START = "com.zenvifen.vpn.START"
        const val ACTION_STOP = "com.zenvifen.vpn.STOP"
        const val ACTION_DISCONNECT = "com.zenvifen.vpn.DISCONNECT"
        const val EXTRA_CONFIG = "config"

        /**
         * These flows live in the companion, so observers see one shared state across service
         * instances; stopVpn resets both.
         */
        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        private val _trafficStats = MutableStateFlow(TrafficStats(0, 0))
        val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

        /**
         * A load failure is only logged; later calls to the external functions then throw
         * UnsatisfiedLinkError, which areNativeMethodsAvailable catches before a start proceeds.
         */
        init {
            try {
                System.loadLibrary("wg-go")
                System.loadLibrary("awg-jni")
                Log.i(TAG, "Native libraries loaded successfully")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load native library", e)
            }
        }
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * -1 marks no live native tunnel; every check in this class tests for a value >= 0.
     */
    private var tunnelHandle: Int = -1
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the whole scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serialises startVpn runs so the teardown and setup of two quick starts, such as a server
     * switch, cannot interleave.
     */
    private val startMutex = Mutex()
    private lateinit var notificationManager: NotificationManager
    private lateinit var disconnectPendingIntent: PendingIntent
    private lateinit var activityPendingIntent: PendingIntent
    private var trafficMonitorJob: Job? = null
    private var currentTunnelName: String = "Unknown"

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NotificationManager::class.java)
        createNotificationChannel()

        val disconnectIntent = Intent(this, AmneziaWGService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        // Request code 1 keeps this PendingIntent distinct from the activity one (code 0); the
        // notification's disconnect action sends it back to onStartCommand.
        disconnectPendingIntent = PendingIntent.getService(
            this, 1, disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val activityIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activityPendingIntent = PendingIntent.getActivity(
            this, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * START_STICKY is returned on every path, so the OS may recreate the service and call this
     * with a null intent, which the null branch handles.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getParcelableExtra(EXTRA_CONFIG, TunnelConfig::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent?.getParcelableExtra<TunnelConfig>(EXTRA_CONFIG)
                }
                if (config != null) {
                    currentTunnelName = config.name
                    startVpn(config)
                } else {
                    Log.e(TAG, "No config provided for ACTION_START")
                    stopSelf()
                }
            }
            ACTION_DISCONNECT, ACTION_STOP -> {
                stopVpn()
                stopSelf()
            }
            // Matches both a null intent and an intent without an action; the database lookup runs
            // on serviceScope rather than the main thread.
            null -> {
                Log.i(TAG, "Service restarted by OS, checking for active tunnel...")
                serviceScope.launch {
                    val activeTunnel = TunnelDatabase.getDatabase(applicationContext).tunnelDao().getActiveTunnel()
                    if (activeTunnel != null) {
                        Log.i(TAG, "Restoring active tunnel: ${activeTunnel.name}")
                        currentTunnelName = activeTunnel.name
                        startVpn(activeTunnel)
                    } else {
                        Log.i(TAG, "No active tunnel found to restore")
                        stopSelf()
                    }
                }
            }
        }
        return START_STICKY
    }

    private fun startVpn(config: TunnelConfig) {
        serviceScope.launch { startMutex.withLock {
            try {
                // Only the native tunnel and interface are dropped here, so a reconnect keeps the
                // foreground state and notification of the previous tunnel.
                reconfigureTeardown()
                if (!areNativeMethodsAvailable()) {
                    Log.e(TAG, "Native library unavailable, cannot start tunnel")
                    stopSelf()
                    return@launch
                }

                // Resolve the endpoint host so the native side receives a literal address
                val host = config.endpoint.substringBeforeLast(':')
                val port = config.endpoint.substringAfterLast(':')
                // A failed lookup throws, landing in the catch block below, which stops the VPN
                // and the service.
                val ip = withContext(Dispatchers.IO) { InetAddress.getByName(host).hostAddress }
                // An IPv6 result is wrapped in brackets, e.g. "[fd00::1]:51820", so the address
                // and port stay separable.
                val resolvedEndpoint = if (ip.contains(':')) "[$ip]:$port" else "$ip:$port"
                val resolvedConfig = config.copy(endpoint = resolvedEndpoint)

                val builder = Builder()
                    .setSession(config.name)
                    .setConfigureIntent(activityPendingIntent)
                config.address.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
                    val defaultPrefix = if (entry.contains(':')) "128" else "32"
                    builder.addAddress(entry.substringBefore('/'), entry.substringAfter('/', defaultPrefix).toInt())
                }
                config.allowedIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
                    val defaultPrefix = if (entry.contains(':')) "128" else "32"
                    builder.addRoute(entry.substringBefore('/'), entry.substringAfter('/', defaultPrefix).toInt())
                }
                config.dns?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { server ->
                    builder.addDnsServer(server)
                }

                // establish returns null when the app is not prepared as the VPN or permission was
                // revoked.
                val tun = builder.establish()
                if (tun == null) {
                    Log.e(TAG, "Failed to establish VPN interface")
                    stopSelf()
                    return@launch
                }
                // Stored before the native call so that stopVpn on a later failure still closes
                // this interface.
                vpnInterface = tun

                // The native side receives the resolved endpoint, while the Builder above used
                // only addresses, routes and DNS.
                val handle = wgTurnOn(convertToUapiConfig(resolvedConfig), tun.fd)
                if (handle < 0) {
                    Log.e(TAG, "wgTurnOn failed (code=$handle)")
                    stopVpn()
                    stopSelf()
                    return@launch
                }
                // Same lock as the @Synchronized stopVpn. If stopVpn ran during wgTurnOn,
                // vpnInterface is no longer this tun, so the fresh handle is turned off instead of
                // being published.
                synchronized(this@AmneziaWGService) {
                    if (vpnInterface !== tun) {
                        wgTurnOff(handle)
                        return@launch
                    }
                    tunnelHandle = handle

                    startForeground(NOTIFICATION_ID, createNotification())
                    _isRunning.value = true
                }
                // Launched after tunnelHandle is set, since the monitor loop exits at once while
                // the handle is negative.
                startTrafficMonitor()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start VPN", e)
                stopVpn()
                stopSelf()
            }
        } }
    }

    /**
     * Not synchronized; in startVpn it runs under startMutex. The handle is reset only when
     * wgTurnOff returns normally, and _isRunning is left unchanged.
     */
    internal fun reconfigureTeardown() {
        // Only tear down native + interface, NOT the foreground state or notification
        if (tunnelHandle >= 0 || vpnInterface != null) {
            Log.i(TAG, "Reconfiguring tunnel for server switch (old handle=$tunnelHandle)...")
            trafficMonitorJob?.cancel()
            trafficMonitorJob = null

            if (tunnelHandle >= 0) {
                try {
                    wgTurnOff(tunnelHandle)
                    tunnelHandle = -1
                } catch (e: Exception) {
                    Log.e(TAG, "Error calling wgTurnOff during reconfigure", e)
                }
            }

            try {
                vpnInterface?.close()
                vpnInterface = null
            } catch (e: IOException) {
                Log.e(TAG, "Error closing vpnInterface during reconfigure", e)
            }
        }
    }

    /**
     * Returns a tunnel handle, with a negative value treated as failure by startVpn.
     */
    private external fun wgTurnOn(config: String, tunnelFileDescriptor: Int): Int

    private external fun wgTurnOff(handle: Int)

    /**
     * Returns the tunnel state as newline-separated key=value text, from which the monitor reads
     * rx_bytes and tx_bytes.
     */
    private external fun wgGetConfig(handle: Int): String?

    private external fun wgVersion(): String?

    @Synchronized
    internal fun stopVpn() {
        // Synchronized with the publishing block in startVpn. Calling it again is harmless because
        // a -1 handle and a null interface turn the later steps into no-ops.
        Log.i(TAG, "Stopping VPN (handle=$tunnelHandle)...")
        // Flows are reset before native teardown, so observers see a disconnected state even if
        // wgTurnOff throws.
        _isRunning.value = false
        _trafficStats.value = TrafficStats(0, 0)
        
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null

        try {
            if (tunnelHandle >= 0) {
                wgTurnOff(tunnelHandle)
                tunnelHandle = -1
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error calling wgTurnOff", e)
        }

        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: IOException) {
            Log.e(TAG, "Error closing vpnInterface", e)
        }
        
        Log.i(TAG, "VPN stopped and interface closed")
    }

    internal fun startTrafficMonitor() {
        trafficMonitorJob = serviceScope.launch {
            var lastNotificationUpdate = System.currentTimeMillis()
            val startTime = System.currentTimeMillis()
            
            // The loop ends when stopVpn or reconfigureTeardown sets the handle to -1, or when the
            // job is cancelled.
            while (isActive && tunnelHandle >= 0) {
                try {
                    val configString = wgGetConfig(tunnelHandle)

                    if (configString != null) {
                        // SPEED OPTIMIZATION: Manual parsing of potential large strings to avoid
                        // the overhead of string.split("\n") which creates many temporary objects.
                        var rxBytes = 0L
                        var txBytes = 0L

                        var lineStart = 0
                        // For "rx_bytes=1024\ntx_bytes=2048" this yields rx 1024 and tx 2048; a
                        // later matching line overwrites an earlier one.
                        while (lineStart < configString.length) {
                            val lineEnd = configString.indexOf('\n', lineStart)
                            val line = if (lineEnd != -1) {
                                configString.substring(lineStart, lineEnd)
                            } else {
                                configString.substring(lineStart)
                            }

                            if (line.startsWith("rx_bytes=")) {
                                // 9 is the length of "rx_bytes=" and of "tx_bytes=".
                                rxBytes = parseLongSafely(line, 9)
                            } else if (line.startsWith("tx_bytes=")) {
                                txBytes = parseLongSafely(line, 9)
                            }

                            // The final line may lack a trailing newline, so it is handled and
                            // then the scan stops.
                            if (lineEnd == -1) break
                            lineStart = lineEnd + 1
                        }
                        
                        _trafficStats.value = TrafficStats(rxBytes, txBytes)
                        
                        // Refresh the notification at most every 30 seconds
                        val now = System.currentTimeMillis()
                        // 30000 ms caps notification refreshes at one every 30 seconds, while the
                        // stats flow updates on every poll.
                        if (now - lastNotificationUpdate >= 30000) {
                            updateNotification()
                            lastNotificationUpdate = now
                        }
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Traffic monitor error", e)
                }

                // Poll fast (1s) for the first 10s, then every 4s while someone
                // observes the stats or every 12s otherwise.
                val isStartupPhase = System.currentTimeMillis() - startTime < 10000
                // subscriptionCount counts current collectors of the stats flow, for instance an
                // open screen.
                val hasSubscribers = _trafficStats.subscriptionCount.value > 0
                val delayTime = when {
                    isStartupPhase -> 1000L
                    hasSubscribers -> 4000L
                    else -> 12000L
                }

                // Break the long delay into small chunks to respond quickly to state changes
                var elapsed = 0L
                // The wait runs in 500 ms steps so a stop ends it within half a second; a 12000 ms
                // wait is up to 24 steps.
                while (elapsed < delayTime && isActive && tunnelHandle >= 0) {
                    delay(500)
                    elapsed += 500
                    // If we were in background but UI just opened, break delay to refresh immediately
                    if (!isStartupPhase && _trafficStats.subscriptionCount.value > 0 && elapsed >= 4000L) {
                        break
                    }
                }
            }
        }
    }

    private fun parseLongSafely(line: String, prefixLen: Int): Long {
        // "rx_bytes=" with nothing after the prefix returns 0, as does any suffix that is not a
        // valid long.
        if (line.length <= prefixLen) return 0L
        return try {
            line.substring(prefixLen).toLong()
        } catch (e: Exception) {
            0L
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopVpn runs before the scope is cancelled, so the tunnel is closed even if a start is
        // still pending in the scope.
        stopVpn()
        serviceScope.cancel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; older versions use the priority set on
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VPN Connection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows VPN connection status"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * The title comes from values kept in shared preferences; a missing or blank server name falls
     * back to the app name, and a missing or invalid code drops the flag.
     */
    internal fun createNotification(): Notification {
        val prefs = getSharedPreferences("zenvifen_prefs", MODE_PRIVATE)
        val serverName = prefs.getString("last_connected_server_name", null)
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.app_name)
        val flag = flagEmoji(prefs.getString("last_connected_server_cc", null))
        val title = if (flag.isNotEmpty()) "$flag $serverName" else serverName

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.zenvifen_mono)
            .setContentTitle(title)
            .setContentText(getString(R.string.vpn_status_connected))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true) // Prevents sound/vibration on update
            .setContentIntent(activityPendingIntent)
            .addAction(
                R.drawable.ic_vpn,
                getString(R.string.btn_disconnect),
                disconnectPendingIntent
            )
            .build()
    }

    /**
     * Maps a two-letter code to the pair of Unicode regional indicator symbols that platforms
     * render as a flag. "de" becomes 'D' and 'E', so the offsets are 3 and 4 from 0x1F1E6;
     * anything not of two letters A–Z returns "".
     */
    private fun flagEmoji(countryCode: String?): String {
        val cc = countryCode?.trim()?.uppercase() ?: return ""
        if (cc.length != 2 || cc.any { it !in 'A'..'Z' }) return ""
        val base = 0x1F1E6
        val first = base + (cc[0] - 'A')
        val second = base + (cc[1] - 'A')
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    private fun updateNotification() {
        notificationManager.notify(NOTIFICATION_ID, createNotification())
    }

    /**
     * Builds the config text for wgTurnOn. Keys are converted from Base64 to lowercase hex, and
     * optional fields are written only when non-null. Interface settings come first, then
     * public_key opens the peer entry that the following lines configure.
     */
    internal fun convertToUapiConfig(config: TunnelConfig): String {
        val sb = StringBuilder()
        val privateKeyBytes = Base64.decode(config.privateKey, Base64.DEFAULT)
        // "%02x" formats each byte as two unsigned hex digits, so byte -1 becomes "ff".
        val privateKeyHex = privateKeyBytes.joinToString("") { "%02x".format(it) }
        sb.append("private_key=$privateKeyHex\n")

        config.jc?.let { sb.append("jc=$it\n") }
        config.jmin?.let { sb.append("jmin=$it\n") }
        config.jmax?.let { sb.append("jmax=$it\n") }
        config.s1?.let { sb.append("s1=$it\n") }
        config.s2?.let { sb.append("s2=$it\n") }
        config.s3?.let { sb.append("s3=$it\n") }
        config.s4?.let { sb.append("s4=$it\n") }
        config.h1?.let { sb.append("h1=$it\n") }
        config.h2?.let { sb.append("h2=$it\n") }
        config.h3?.let { sb.append("h3=$it\n") }
        config.h4?.let { sb.append("h4=$it\n") }

        val publicKeyBytes = Base64.decode(config.publicKey, Base64.DEFAULT)
        val publicKeyHex = publicKeyBytes.joinToString("") { "%02x".format(it) }
        sb.append("public_key=$publicKeyHex\n")

        // A blank preshared key is omitted rather than decoded to an empty value.
        config.presharedKey?.let { if (it.isNotBlank()) {
            val pskHex = Base64.decode(it, Base64.DEFAULT).joinToString("") { b -> "%02x".format(b) }
            sb.append("preshared_key=$pskHex\n")
        }}

        // startVpn passes a config whose endpoint is already a resolved literal address.
        sb.append("endpoint=${config.endpoint}\n")

        // One allowed_ip line per entry, kept with the prefix as written, unlike the route parsing
        // in startVpn.
        config.allowedIps.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { ip ->
            sb.append("allowed_ip=$ip\n")
        }

        config.persistentKeepalive?.let { sb.append("persistent_keepalive_interval=$it\n") }

        Log.d(TAG, "UAPI config built (${sb.length} chars)")
        return sb.toString()
    }

    /**
     * wgVersion serves as a probe; if the libraries failed to load in the companion init, the call
     * throws UnsatisfiedLinkError and this returns false.
     */
    internal fun areNativeMethodsAvailable(): Boolean {
        return try {
            wgVersion()
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Native methods not available: ${e.message}")
            false
        }
    }
}

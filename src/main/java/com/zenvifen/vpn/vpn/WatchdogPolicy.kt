package com.zenvifen.vpn.vpn

/** Whether a watchdog tick must run a native probe of the running core. */
object WatchdogPolicy {
    /** Traffic seen by the stats counters stands in for a probe at most this long. */
    private const val NATIVE_PROBE_MAX_AGE_MS = 300_000L

    /**
     * A tick with confirmed traffic (rx flowed and the link was OK) may skip the native probe,
     * but only while the last native probe is recent; 0 means there was none yet.
     */
    fun mustProbe(nowElapsed: Long, lastNativeProbeAt: Long, trafficConfirmed: Boolean): Boolean =
        !trafficConfirmed || lastNativeProbeAt <= 0L ||
            nowElapsed - lastNativeProbeAt >= NATIVE_PROBE_MAX_AGE_MS
}

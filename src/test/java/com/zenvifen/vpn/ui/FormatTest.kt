/*
 * Unit checks for RelativeTime and TrafficFormat: the three-minute online window, the last-seen
 * wording at each step, parsing of offsets and the space-separated backend form, binary byte units
 * with one decimal, and the hours:minutes:seconds timer. The relative-time texts are measured
 * against the fixed instant now (noon UTC), so they do not depend on the clock. isOnline reads the
 * real clock, so its inputs are built with isoAgo.
 */
package com.zenvifen.vpn.ui

import android.content.Context
import com.zenvifen.vpn.utils.RelativeTime
import com.zenvifen.vpn.utils.TrafficFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "Last seen" texts of the device rows and the traffic/timer texts of the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class FormatTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The !! makes the test class fail to initialise if parse rejects this form.
     */
    private val now = iso("2026-05-29T12:00:00Z")

    private fun iso(text: String): Long = RelativeTime.parse(text)!!

    /**
     * Formats the current time minus ms as a UTC ISO string without milliseconds, because isOnline
     * compares against the real clock and not against now.
     */
    private fun isoAgo(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis() - ms)

    @Test
    fun deviceIsOnlineOnlyWithinThreeMinutesOfItsHandshake() {
        assertTrue(RelativeTime.isOnline(isoAgo(2 * 60_000)))
        assertFalse(RelativeTime.isOnline(isoAgo(4 * 60_000)))
        assertFalse(RelativeTime.isOnline(null))
        assertFalse(RelativeTime.isOnline("not a date"))
    }

    @Test
    fun lastSeenSteps() {
        assertEquals("just now", RelativeTime.format(ctx, now - 30_000, now))
        assertEquals("5 minutes ago", RelativeTime.format(ctx, now - 5 * 60_000, now))
        assertEquals("1 hour ago", RelativeTime.format(ctx, now - 61 * 60_000, now))
        // 30 hours back from noon is the previous calendar day only in zones near UTC; the
        // format is checked in UTC.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("yesterday", RelativeTime.format(ctx, now - 30 * 3_600_000L, now))
            assertEquals("20 May", RelativeTime.format(ctx, iso("2026-05-20T08:00:00Z"), now))
            assertEquals("31 Dec 2025", RelativeTime.format(ctx, iso("2025-12-31T08:00:00Z"), now))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun offsetsAndTheBackendDateFormAreRead() {
        // 15:00 at +03:00 is 12:00 UTC, the same instant as now.
        assertEquals(now, RelativeTime.parse("2026-05-29T15:00:00+03:00"))
        // The backend form has no zone; equality with now means it is read as UTC.
        assertEquals(now, RelativeTime.parse("2026-05-29 12:00:00"))
    }

    @Test
    fun trafficUsesBinaryUnitsWithOneDecimal() {
        assertEquals("512 B", TrafficFormat.bytes(ctx, 512))
        assertEquals("1.5 KB", TrafficFormat.bytes(ctx, 1536))
        // 12.3 × 1024 × 1024 = 12897484.8, truncated to 12897484 bytes, which still shows as 12.3
        // MB.
        assertEquals("12.3 MB", TrafficFormat.bytes(ctx, (12.3 * 1024 * 1024).toLong()))
        assertEquals("2.0 GB", TrafficFormat.bytes(ctx, 2L * 1024 * 1024 * 1024))
        assertEquals("21.0", TrafficFormat.megabytesValue(ctx, 21L * 1024 * 1024))
        // 50,000,000 / 1,048,576 ≈ 47.68, shown as 47.7 MB: decimal input, binary units.
        assertEquals("47.7 MB", TrafficFormat.megabytes(ctx, 50_000_000))
    }

    @Test
    fun timerCountsHoursMinutesSeconds() {
        assertEquals("00:00:00", TrafficFormat.duration(0))
        assertEquals("01:02:03", TrafficFormat.duration(3_723_000))
        // A negative duration is shown as zero and not as a negative time.
        assertEquals("00:00:00", TrafficFormat.duration(-5_000))
    }
}

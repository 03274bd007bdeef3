package com.ixvitix.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Live-TV timeshift (catch-up): request building, window clamps, URL time format and seek ladder.
 */
object Catchup {
    /** Seconds behind live under which a target counts as live. */
    const val LIVE_EDGE_SEC = 15L

    /** Earliest seekable point for `archiveDays` of archive ending at `nowSec`. */
    fun earliest(nowSec: Long, archiveDays: Int): Long = nowSec - maxOf(archiveDays, 1) * 86400L

    data class Request(val startSec: Long, val durationMin: Int, val offsetMs: Long)

    /**
     * The request starts at the minute boundary at/before [targetSec]; `durationMin` covers from
     * there to [nowSec] plus 2 minutes (at least 1); `offsetMs` is how far into it to seek.
     */
    fun request(targetSec: Long, nowSec: Long): Request {
        /**
         * floorMod keeps the boundary at or before the target even for negative seconds, e.g.
         * target 125 gives start 120.
         */
        val startSec = targetSec - Math.floorMod(targetSec, 60L)
        /**
         * Ceiling division plus 2 minutes: start 120, now 300 gives (180+59)/60 = 3, so 5 minutes.
         */
        val durationMin = (((nowSec - startSec) + 59) / 60 + 2).toInt().coerceAtLeast(1)
        /**
         * Seek offset within the request, e.g. 125 - 120 = 5 s gives 5000 ms.
         */
        return Request(startSec, durationMin, (targetSec - startSec) * 1000)
    }

    /** Clamp a target instant to no earlier than [earliest]; null when within LIVE_EDGE_SEC of live. */
    fun clamp(targetSec: Long, nowSec: Long, archiveDays: Int): Long? =
        when {
            // Targets within 15 s of live, or in the future, play live instead.
            targetSec >= nowSec - LIVE_EDGE_SEC -> null  // at/behind live → no past window
            else -> targetSec.coerceAtLeast(earliest(nowSec, archiveDays))
        }

    /** Format an epoch instant as `yyyy-MM-dd:HH-mm` in `tz`. */
    fun formatUrlTime(sec: Long, tz: TimeZone): String {
        // Format per call with Locale.US so digits stay ASCII whatever the device locale;
        // SimpleDateFormat is not thread-safe, so none is shared.
        val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        f.timeZone = tz
        return f.format(Date(sec * 1000))
    }

    /** Seek ladder: seconds to move for the Nth consecutive step. */
    fun step(repeat: Int): Long =
        when {
            // Repeats 0–2 move 10 s, 3–9 30 s, 10–19 60 s, then 300 s.
            repeat < 3 -> 10L
            repeat < 10 -> 30L
            repeat < 20 -> 60L
            else -> 300L
        }
}

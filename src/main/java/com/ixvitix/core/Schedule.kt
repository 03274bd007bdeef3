package com.ixvitix.core

/** When reminders fire and how a recording is padded around a programme. */
object Schedule {

    /** Epoch ms a reminder should fire, or null when it's already too late. */
    fun reminderAt(startSec: Long, nowMs: Long, leadMin: Int = 0): Long? {
        // Seconds become ms, so start 1000s with leadMin=5 gives 700_000. A time at or before now
        // returns null.
        val at = startSec * 1000 - leadMin * 60_000L
        return if (at <= nowMs) null else at
    }

    /**
     * Recording window padded [padBeforeMin] before / [padAfterMin] after a
     * programme. Returns the padded start as epoch ms, never earlier than
     * [nowMs], and the duration in minutes rounded up (at least 1).
     */
    fun recordWindow(
        startSec: Long, endSec: Long,
        padBeforeMin: Int, padAfterMin: Int,
        nowMs: Long,
    ): Pair<Long, Int> {
        val realStartMs = startSec * 1000
        // Clamped to now, so a late recording never starts in the past.
        val start = maxOf(realStartMs - padBeforeMin * 60_000L, nowMs)
        val endMs = endSec * 1000 + padAfterMin * 60_000L
        // Adding 59_999 rounds up, so 61 seconds gives 2 minutes. An empty or negative window
        // still gives 1.
        val minutes = maxOf(1, (((endMs - start) + 59_999) / 60_000).toInt())
        return start to minutes
    }

    /** Whether a programme starts after [nowSec]. */
    fun isUpcoming(e: EpgEntry, nowSec: Long): Boolean = e.start > nowSec

    /** Whether a programme has ended by [nowSec]. */
    fun isPast(e: EpgEntry, nowSec: Long): Boolean = e.end <= nowSec
}

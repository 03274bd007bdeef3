package com.ixvitix.core

/** One programme of a channel's schedule; start and end are epoch seconds. */
data class EpgEntry(val title: String, val description: String, val start: Long, val end: Long) {
    val durationMin: Int get() = ((end - start) / 60).toInt()

    /** Airing at [nowSec]: start inclusive, end exclusive. */
    fun isNow(nowSec: Long = System.currentTimeMillis() / 1000): Boolean = nowSec in start until end

    fun shift(seconds: Long): EpgEntry = if (seconds == 0L) this else copy(start = start + seconds, end = end + seconds)
}

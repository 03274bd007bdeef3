package com.ixvitix.core

/**
 * Caps how many channels Multiview plays at once.
 *
 * Two limits apply, and the LOWER wins:
 *  - [TILES] — our own layout cap (how many tiles we render).
 *  - the account's upstream `max_connections` (e.g. a 1-stream plan).
 *
 * Multiview never offers more than [TILES] channels regardless of the plan's
 * concurrent-stream count.
 */
object MultiviewLimit {
    /** Our own tile cap — Multiview is limited to this many channels. */
    const val TILES = 2

    /** Maximum tiles to enable, given upstream [maxConnections] (null/≤0 = unknown). */
    fun max(maxConnections: Int?): Int {
        // Null, zero or negative counts as unknown and falls back to TILES, so max(null)=2,
        // max(1)=1, max(5)=2.
        val plan = maxConnections?.takeIf { it > 0 } ?: TILES
        return minOf(TILES, plan)
    }

    /**
     * Non-null when adding another stream is blocked: the live count is already
     * at the tile cap, or at the plan's connection limit.
     */
    fun blockReason(current: Int, maxConnections: Int?): String? {
        val cap = max(maxConnections)
        // The plan check runs first, so a 1-stream plan reports its own limit, not the tile cap.
        val planLimited = maxConnections != null && maxConnections > 0 && current >= maxConnections
        return when {
            planLimited -> "Your plan allows $maxConnections stream${if (maxConnections == 1) "" else "s"} at once"
            current >= TILES -> "Multiview shows $cap channels side by side"
            else -> null
        }
    }
}

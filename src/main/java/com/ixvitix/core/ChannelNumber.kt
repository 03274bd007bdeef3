package com.ixvitix.core

/**
 * Number-entry resolution of typed digits to a channel index.
 */
object ChannelNumber {

    /**
     * Resolve the typed digits to an index into [list]. Match the channel whose provider `num`
     * equals the digits; fall back to positional (1-based) when no `num` matches. Returns null
     * when neither matches.
     */
    fun resolve(digits: String, list: List<LiveStream>): Int? {
        // Empty, non-numeric or Int-overflowing digits return null; "007" resolves as 7.
        val typed = digits.toIntOrNull() ?: return null
        // On duplicate nums, the first channel wins.
        val byNum = list.indexOfFirst { typed > 0 && it.num == typed }
        if (byNum >= 0) return byNum
        // "0" maps to -1, which is out of range, so it yields null.
        return (typed - 1).takeIf { it in list.indices }
    }

    /**
     * Same resolution over a list of nums. With positionOnly, skip the num match and use only
     * the positional (1-based) index; null when out of range.
     */
    fun resolveNums(digits: String, nums: List<Int?>, positionOnly: Boolean = false): Int? {
        val typed = digits.toIntOrNull() ?: return null
        if (!positionOnly) {
            // Null nums never equal the typed value.
            val byNum = nums.indexOfFirst { typed > 0 && it == typed }
            if (byNum >= 0) return byNum
        }
        return (typed - 1).takeIf { it in nums.indices }
    }
}

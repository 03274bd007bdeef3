package com.ixvitix.core

object ChannelLabel {
    /**
     * Display name: a missing, empty, whitespace-only or letter/digit-free name yields
     * "Channel ${id}"; otherwise the trimmed name.
     */
    fun name(name: String?, id: Int): String =
        name?.trim()?.takeIf { it.any(Char::isLetterOrDigit) } ?: "Channel $id"

    /**
     * Number badge from a 0-based fallback position:
     * the provider num when > 0, otherwise the string position+1.
     */
    fun number(num: Int, position: Int): String =
        (if (num <= 0) position + 1 else num).toString()

    /**
     * Avatar initials: the first letters of the first two letter/digit words,
     * the first two letters of a single word, or "TV" when there are none.
     */
    fun initials(label: String): String {
        // Splitting on runs of non-letter/digit characters can leave empty pieces, which are
        // dropped.
        val words = label.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return "TV"
        // "BBC One" gives "BO", "CNN" gives "CN".
        return (if (words.size == 1) words[0].take(2) else words[0].take(1) + words[1].take(1)).uppercase()
    }
}

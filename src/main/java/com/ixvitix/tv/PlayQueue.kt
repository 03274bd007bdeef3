package com.ixvitix.tv

import com.ixvitix.core.EpgEntry

// Hand-off to the PlayerActivity: the channel/episode list + start index are kept here
// in a static and then read by the player.
object PlayQueue {
    /**
     * Multiview compares streamId to detect a stream that is already a tile.
     */
    data class Item(
        val title: String,
        val url: String,
        val icon: String?,
        val streamId: Int?,
        val live: Boolean,
        val archive: Boolean = false,
        val epgId: String? = null,
        val vodId: Int? = null,
        val ext: String = "ts",
        val num: Int? = null,
        /** archive length in days. */
        val archiveDays: Int = 0,
    )
    var items: List<Item> = emptyList()
    /**
     * Start position within items, set together with items before the player reads them.
     */
    var index: Int = 0
    /** Programme to play from the archive. null = a normal play from a list. */
    var archive: EpgEntry? = null
}

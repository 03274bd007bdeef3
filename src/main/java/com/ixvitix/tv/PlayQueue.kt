package com.ixvitix.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream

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

/** Hands [items] to the player and opens it on [index]. */
fun play(ctx: Context, items: List<PlayQueue.Item>, index: Int) {
    PlayQueue.items = items; PlayQueue.index = index
    ctx.startActivity(Intent(ctx, PlayerActivity::class.java)
        .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
}

/** Queue items for live channels, streamed in the container that App.liveExt picks. */
fun liveItems(channels: List<LiveStream>): List<PlayQueue.Item> = channels.map {
    PlayQueue.Item(it.name, App.inst.client?.liveUrl(it.id, App.inst.liveExt()) ?: "", it.icon, it.id, live = true,
        archive = it.tvArchive, epgId = it.epgChannelId, ext = App.inst.liveExt(), num = it.num, archiveDays = it.archiveDays)
}

@JvmName("liveItemsOf")
fun List<LiveStream>.liveItems(): List<PlayQueue.Item> = liveItems(this)

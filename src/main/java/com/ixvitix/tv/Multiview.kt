package com.ixvitix.tv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import com.ixvitix.core.MultiviewLimit

/** A simple process-wide "tiles" list for multi-view. */
object Multiview {
    val tiles = mutableStateListOf<PlayQueue.Item>()
    var focus = 0

    /** Add a stream as a new tile, or just open multi-view if it is already there. */
    fun add(ctx: Context, item: PlayQueue.Item) {
        // A stream already shown as a tile is never added twice; multi-view simply opens.
        if (tiles.any { it.streamId == item.streamId }) { open(ctx); return }
        // A non-positive connection limit counts as no limit; a blocked add explains why.
        val reason = MultiviewLimit.blockReason(tiles.size, App.inst.prefs.maxConn.takeIf { it > 0 })
        if (reason != null) {
            Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show()
            // When blocked with no tiles, multi-view is not opened.
            if (tiles.isNotEmpty()) open(ctx)
            return
        }
        // Focus moves to the new tile, always the last index.
        tiles.add(item); focus = tiles.size - 1; open(ctx)
    }

    fun open(ctx: Context) = ctx.startActivity(Intent(ctx, MultiviewActivity::class.java))
}

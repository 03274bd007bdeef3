/*
 * Chooses what a click on a programme tile does by comparing the segment's entry with now. A
 * future programme opens a menu, a finished programme on an archive channel starts catch-up, and
 * anything else plays the channel.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream

/**
 * A programme tile's click: future → programme menu; finished + archive channel
 * → catch-up; airing/no data → play the channel.
 */
internal class PgmMenuAction(
    private val seg: Seg,
    private val now: Long,
    private val stream: LiveStream,
    private val pgmMenu: MutableState<Pair<LiveStream, EpgEntry>?>,
    private val chans: List<LiveStream>,
    private val ctx: Context,
    private val prefs: Prefs,
    private val previewCh: MutableState<LiveStream?>,
) {
    operator fun invoke() {
        val e = seg.e
        when {
            e != null && e.start > now -> pgmMenu.value = stream to e
            // end <= now counts a programme that ends exactly now as finished. The when branches
            // are checked in order, so a null entry always reaches the play branch.
            e != null && e.end <= now && stream.tvArchive -> playArchive(chans, ctx, stream, e)
            else -> playCh(chans, prefs, ctx, { previewCh.value = it }, stream)
        }
    }
}

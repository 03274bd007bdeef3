/*
 * Click handler that saves the clicked channel's id as the last channel, then plays the whole list
 * from that index.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.LiveStream

private class LiveChannelClick(
    private val chans: List<LiveStream>,
    private val ctx: Context,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        App.inst.prefs.lastChannel = chans[it].id; play(ctx, liveItems(chans), it)
    }
}

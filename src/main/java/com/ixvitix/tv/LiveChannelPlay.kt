/*
 * Play action for one row: saves the channel's id as the last channel, then plays the whole list
 * from index i.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.LiveStream

internal class LiveChannelPlay(
    private val ch: LiveStream,
    private val ctx: Context,
    private val chans: List<LiveStream>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        App.inst.prefs.lastChannel = ch.id; play(ctx, liveItems(chans), i)
    }
}

/*
 * Builds a handler that starts playback of channel n.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.LiveStream

/**
 * Nothing plays until the returned lambda is invoked.
 */
internal fun playChannel(ctx: Context, list: List<LiveStream>, n: Int) = {
    play(ctx, liveItems(list), n)
}

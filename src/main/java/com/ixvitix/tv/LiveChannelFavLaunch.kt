/*
 * Launches a coroutine on scope that toggles this channel as a "live" favourite keyed by its id
 * string; invoke returns before that toggle finishes.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveChannelFavLaunch(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            toggleFav(
                ctx,
                Favorite("live", ch.id.toString(), ch.name, ch.icon)
            )
        }
    }
}

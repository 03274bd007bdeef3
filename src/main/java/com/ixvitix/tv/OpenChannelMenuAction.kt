package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

/** Open the channel menu for one channel. */
private class OpenChannelMenuAction(
    private val stream: LiveStream,
    private val menuFor: MutableState<LiveStream?>,
) {
    operator fun invoke() {
        // Replaces any previous menu target; the latest click wins.
        menuFor.value = stream
    }
}

/*
 * Click handler that opens the channel menu by storing this channel in menuFor.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

private class LiveChannelMenuOpen(
    private val ch: LiveStream,
    private val menuFor: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = ch
    }
}

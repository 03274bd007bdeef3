/*
 * Click handler that marks this channel as selected by writing it into sel.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

internal class LiveChannelSelect(
    private val ch: LiveStream,
    private val sel: MutableState<LiveStream?>,
) : () -> Unit {
    override fun invoke() {
        sel.value = ch
    }
}

/*
 * Writes whichever channel it is called with into menuFor, so the channel is chosen per call
 * rather than fixed at construction.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

internal class LiveMenuSelect(
    private val menuFor: MutableState<LiveStream?>,
) : (LiveStream) -> Unit {
    override fun invoke(it: LiveStream) {
        menuFor.value = it
    }
}

/*
 * Callback that focuses a channel: it stores the channel, then pairs it with the first EPG entry
 * whose isNow() is true, or null if none is.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream

class FullGuideFocusChannel(
    private val ch: LiveStream,
    private val focusCh: MutableState<LiveStream?>,
    private val epg: MutableState<List<EpgEntry>>,
    private val focusSeg: MutableState<Pair<LiveStream, EpgEntry?>?>
) : () -> Unit {
    override fun invoke() {
        focusCh.value = ch
        val now = epg.value.firstOrNull { it.isNow() }
        focusSeg.value = ch to now
    }
}

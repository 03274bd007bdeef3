package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream

class FullGuideEpgLoader(
    private val ch: LiveStream,
    private val day: MutableState<Int>,
    private val epg: MutableState<List<EpgEntry>>
) {
    suspend fun load() {
        // Day 0 reads the short listing; any other day tries the full listing first.
        if (day.value == 0) {
            epg.value = EpgCache.get(ch.id, ch.epgChannelId)
        } else {
            // The full listing is looked up by channel id alone, without epgChannelId.
            val data = EpgCache.full(ch.id)
            // Falls back to the short listing when the full one is empty
            epg.value = if (data.isNotEmpty()) data else EpgCache.get(ch.id, ch.epgChannelId)
        }
    }
}

/*
 * Renders one programme tile's title, aligned to the start edge. The text is dimmed when the
 * segment has no entry and bold when isNow is set.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.LiveStream

/**
 * Content of one programme segment in the guide: catch-up marker and title.
 */
internal class SegmentContent(
    private val prefs: Prefs,
    private val stream: LiveStream,
    private val seg: Seg,
    private val now: Long,
    private val isNow: Boolean,
) {
    @Composable
    operator fun BoxScope.invoke(visible: Boolean) {
        // The marker needs the preference, an archive channel and a real entry whose segment has
        // ended. An empty segment never gets the marker, even when it lies in the past.
        val prefix = if (prefs.showCatchup && stream.tvArchive && seg.e != null && seg.end <= now) "⟲ " else ""
        T(prefix + (seg.e?.title ?: "No information"), 13,
            if (seg.e == null) C.dim else C.white,
            bold = isNow,
            modifier = Modifier.padding(horizontal = 8.dp).align(Alignment.CenterStart))
    }
}

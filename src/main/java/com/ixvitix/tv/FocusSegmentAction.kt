package com.ixvitix.tv

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

/**
 * Focusing a programme segment: select the channel + programme, and scroll the
 * guide to the segment's start when that lies outside the 600dp span after the
 * current scroll position.
 */
internal class FocusSegmentAction(
    private val stream: LiveStream,
    private val seg: Seg,
    private val scrollState: ScrollState,
    private val windowStart: Long,
    private val focusCh: MutableState<LiveStream?>,
    private val focusSeg: MutableState<Pair<LiveStream, EpgEntry?>?>,
    private val density: Density,
    private val scope: CoroutineScope,
) {
    operator fun invoke() {
        focusCh.value = stream
        focusSeg.value = stream to seg.e
        val viewStart = scrollState.value
        // The visible span is 600dp from the scroll position; at density 2.0 that is viewStart to
        // viewStart + 1200px.
        val viewEnd = viewStart + with(density) { 600.dp.roundToPx() }
        // A segment that began before the window is aligned to the window's start.
        val alignX = pxAt(density, windowStart, max(seg.start, windowStart))
        // Segments already inside the span leave the scroll untouched.
        if (alignX < viewStart || alignX > viewEnd) {
            scrollTo(scope, scrollState, density, windowStart, max(seg.start, windowStart))
        }
    }
}

/*
 * Draws one channel row of a programme grid: a fixed-width name cell, then a horizontally
 * scrolling strip of programme cells sized by how many minutes of each programme fall inside
 * [winStart, winEnd). Each row keeps its own schedule state, keyed by stream id and filled by a
 * coroutine that runs the guide's loader. Clicks on the name or on an empty placeholder play the
 * channel by index, and a long press passes the stream to onLong. A programme click may first set
 * PlayQueue.archive.
 */
package com.ixvitix.tv

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixvitix.core.ChannelLabel
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import com.ixvitix.core.Schedule

/** One channel row of the EPG grid: the channel name followed by its programmes inside the time window. */
internal class EpgGridItem(
    private val items: List<LiveStream>,
    private val nameW: Dp,
    private val onPlay: (Int) -> Unit,
    private val onLong: (LiveStream) -> Unit,
    private val dpPerMin: Float,
    private val winStart: Long,
    private val winEnd: Long,
    private val schedule: MutableState<List<EpgEntry>>
) {
    /**
     * index must be a valid position in items, or the lookup below throws.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val stream = items[index]
        // Keying on stream.id means a row slot reused for another channel starts empty instead of
        // showing the previous channel's programmes.
        val sched = remember(stream.id) { mutableStateOf<List<EpgEntry>>(emptyList()) }
        // The load restarts when the id changes and is cancelled when the row leaves composition.
        LaunchedEffect(stream.id) { epgGridLoadSchedule(stream, sched) }
        // Cells use fillMaxHeight, so each one fills this fixed 54 dp height.
        Row(Modifier.height(54.dp).padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
            Tv(
                Modifier.width(nameW).fillMaxHeight(),
                onLongClick = { epgGridOnLongProxy(onLong, stream) },
                onClick = { epgGridOnPlayProxy(onPlay, index) }
            ) { epgGridNameLabel(stream) }
            Row(
                modifier = Modifier.horizontalScrollIfNeeded(),
                verticalAlignment = Alignment.Top
            ) {
                // The test is strict, so a programme ending exactly at winStart or starting
                // exactly at winEnd is left out; times are in seconds.
                val shown = sched.value.filter { it.end > winStart && it.start < winEnd }
                if (shown.isEmpty()) {
                    // This placeholder is as wide as 180 minutes and plays the channel live when
                    // clicked.
                    Tv(
                        Modifier.width((180f * dpPerMin).dp).fillMaxHeight(),
                        onClick = { epgGridOnPlayProxy(onPlay, index) }
                    ) { epgGridEmptyLabel() }
                }
                shown.forEach { e ->
                    val s = maxOf(e.start, winStart); val en = minOf(e.end, winEnd)
                    // Example: a programme from 20:00 to 21:30 with the window starting at 20:45
                    // gives 2700 s, which is 45 minutes, so the cell is 45 × dpPerMin wide.
                    // Division truncates, and anything under 10 minutes is widened to 10, so the
                    // row can end up wider than the window.
                    val minutes = ((en - s) / 60).coerceAtLeast(10)
                    // The programme airing now is drawn as selected.
                    Tv(
                        modifier = Modifier.width((minutes * dpPerMin).dp).fillMaxHeight().padding(horizontal = 1.dp),
                        selected = e.isNow(),
                        onClick = { epgGridEntryClick(e, onPlay, index, stream, schedule) }
                    ) { epgGridEntryLabel(e) }
                }
            }
        }
    }
}

// A grid row shows today's programmes, read through the guide's loader.
private suspend fun epgGridLoadSchedule(stream: LiveStream, sched: MutableState<List<EpgEntry>>) =
    FullGuideEpgLoader(stream, DayStateFactory(), sched).load()

private fun epgGridOnLongProxy(onLong: (LiveStream) -> Unit, stream: LiveStream) = onLong(stream)

private fun epgGridOnPlayProxy(onPlay: (Int) -> Unit, index: Int) = onPlay(index)

// A finished programme on an archive channel plays from the archive; any other click plays the
// channel live. The shared schedule is not changed by a click.
private fun epgGridEntryClick(e: EpgEntry, onPlay: (Int) -> Unit, index: Int, stream: LiveStream,
                              schedule: MutableState<List<EpgEntry>>) {
    // An archive entry is set only for a finished programme on a channel with tvArchive; it is
    // assigned before onPlay is called.
    if (stream.tvArchive && Schedule.isPast(e, System.currentTimeMillis() / 1000)) PlayQueue.archive = e
    onPlay(index)
}

@Composable
private fun BoxScope.epgGridNameLabel(stream: LiveStream) =
    T(ChannelLabel.name(stream.name, stream.id), 13, maxLines = 2, modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 8.dp))

@Composable
private fun BoxScope.epgGridEmptyLabel() =
    T("No information", 12, C.dim, modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 8.dp))

@Composable
private fun epgGridEntryLabel(e: EpgEntry) = Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {
    // The start time is shown dim above the title, and the title is bold for the current
    // programme.
    T(hhmm(e.start), 11, C.dim)
    T(e.title, 13, bold = e.isNow())
}

/**
 * Each row remembers its own scroll state, so rows scroll independently and the offset resets when
 * a row leaves composition.
 */
@Composable
private fun Modifier.horizontalScrollIfNeeded() = horizontalScroll(rememberScrollState())

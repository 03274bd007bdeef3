/*
 * Draws one guide row: a fixed-width channel cell, then that channel's programmes placed along a
 * timeline that starts at ws and ends before we. The programme list lives in state that is kept
 * per channel id and is filled by FullGuideEpgLoader. Each segment's position and width come from
 * its start and end times relative to ws, scaled by DP_PER_MIN. The timeline scrolls with the
 * ScrollState hs that the caller passes in, and a thin line marks the current time.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row of the full guide: the channel cell followed by its horizontally scrolling programme timeline (5 dp per minute). */
@Composable
fun LazyItemScope.ChannelRowItem(
    index: Int,
    items: List<LiveStream>,
    rowH: Dp,
    v: State<Int>,
    day: MutableState<Int>,
    prefs: Prefs,
    hs: ScrollState,
    menuFor: MutableState<LiveStream?>,
    focusCh: MutableState<LiveStream?>,
    focusSeg: MutableState<Pair<LiveStream, EpgEntry?>?>,
    chans: List<LiveStream>,
    ctx: Context,
    previewCh: MutableState<LiveStream?>,
    favIds: State<List<String>>,
    totalW: Dp,
    ws: Long,
    we: Long,
    now: Long,
    dens: Density,
    scope: CoroutineScope,
    pgmMenu: MutableState<Pair<LiveStream, EpgEntry>?>,
) {
    val ch = items[index]
    // Keyed on ch.id, so when a lazy item is reused for another channel it starts empty rather
    // than showing the previous channel's programmes.
    val epg = remember(ch.id) { mutableStateOf<List<EpgEntry>>(emptyList()) }
    // The load reruns whenever the channel, the v counter or the selected day changes, and
    // LaunchedEffect cancels any load still running.
    LaunchedEffect(ch.id, v.value, day.value) { FullGuideEpgLoader(ch, day, epg).load() }
    Row(Modifier.height(rowH).padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        // The cell shows as selected when this channel is the last one stored in prefs.
        val isLast = ch.id == prefs.lastChannel
        // Focusing the channel cell selects the channel and the programme on now.
        val cell = ChannelRowContent(prefs, ch, index, favIds)
        Tv(Modifier.width(CH_W).fillMaxHeight(), onClick = FullGuidePlayChannel(ch, chans, prefs, ctx, previewCh), onLongClick = FullGuideMenuOpener(ch, menuFor),
            selected = isLast, onFocused = FullGuideFocusChannel(ch, focusCh, epg, focusSeg)) { with(cell) { invoke(it) } }
        // weight(1f) gives the timeline whatever width is left after CH_W.
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hs)) {
            // totalW is the full scrollable extent, so segments can be placed by absolute offset
            // inside it.
            Box(Modifier.width(totalW).fillMaxHeight()) {
                for (seg in segments(epg.value, ws, we)) {
                    // Times are in seconds: a programme starting at ws + 1800 is 30 minutes in, so
                    // it is offset by 30 × DP_PER_MIN dp.
                    val l = (((seg.start - ws) / 60f) * DP_PER_MIN).dp
                    val w = (((seg.end - seg.start) / 60f) * DP_PER_MIN).dp
                    // The interval is half-open, so a programme ending exactly at now is not
                    // current.
                    val isNow = now >= seg.start && now < seg.end
                    // PgmMenuAction: an upcoming programme opens the programme menu, a finished one on an
                    // archive channel plays from the archive, anything else plays the channel live.
                    // Focusing a segment scrolls the shared timeline to it when it is out of view.
                    val click = PgmMenuAction(seg, now, ch, pgmMenu, chans, ctx, prefs, previewCh)
                    val focus = FocusSegmentAction(ch, seg, hs, ws, focusCh, focusSeg, dens, scope)
                    val content = SegmentContent(prefs, ch, seg, now, isNow)
                    // Offset positions each segment absolutely inside the Box, and the background
                    // marks the current programme.
                    Tv(Modifier.offset(x = l).width(w).fillMaxHeight().padding(horizontal = 1.dp).background(if (isNow) C.now else C.panel, RoundedCornerShape(4.dp)),
                        onClick = { click() }, onLongClick = FullGuideMenuOpener(ch, menuFor), onFocused = { focus() }) { with(content) { invoke(it) } }
                }
                // Uses the same minutes-to-dp formula as the segments and is drawn only when now
                // falls inside the window.
                if (now in ws until we) Box(Modifier.offset(x = (((now - ws) / 60f) * DP_PER_MIN).dp).width(2.dp).fillMaxHeight().background(C.white.copy(alpha = 0.7f)))
            }
        }
    }
}

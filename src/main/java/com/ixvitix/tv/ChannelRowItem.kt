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
    focusSeg: MutableState<Seg?>,
    chans: List<LiveStream>,
    ctx: Context,
    previewCh: MutableState<LiveStream?>,
    favIds: State<Set<Int>>,
    totalW: Dp,
    ws: Long,
    we: Long,
    now: Long,
    dens: Density,
    scope: CoroutineScope,
    pgmMenu: MutableState<Seg?>,
) {
    // Segments are remembered per channel id, so a recycled row never shows another channel's
    // programmes.
    val ch = items[index]
    val memNums = remember(ch.id) { mutableStateOf<List<Seg>>(emptyList()) }
    // Reloads whenever the channel, the version counter v or the selected day changes.
    LaunchedEffect(ch.id, v.value, day.value) { loadChannelDay(ch, day, memNums) }
    Row(Modifier.height(rowH).padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        val isLast = ch.id == prefs.lastChannel
        // Focusing the channel cell keeps the focused segment only if it belongs to this channel;
        // otherwise it is cleared.
        Tv(Modifier.width(CH_W).fillMaxHeight(), onClick = { previewCh.value = ch }, onLongClick = { menuFor.value = ch }, focused = isLast, onFocus = { focusCh.value = ch; if (focusSeg.value !in memNums.value) focusSeg.value = null }) {
            Row(Modifier.padding(horizontal = 5.dp).offset(x = -(2.dp)), verticalAlignment = Alignment.CenterVertically) {
                ChNum(ch.num, 15, C.muted)
                Spacer(Modifier.width(4.dp))
                Logo(ch.logo, ch.name, Modifier.fillMaxWidth().fillMaxHeight(), mono = false)
                Box(Modifier.offset(x = -(3.dp), y = -(3.dp))) {
                    FavHeart(favIds.value.contains(ch.id))
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(hs)) {
            Box(Modifier.width(totalW).fillMaxHeight()) {
                for (seg in segments(memNums.value, ws, we)) {
                    // Times are in seconds at 5 dp per minute: a start 1800 s after ws gives 30
                    // min × 5 = 150 dp.
                    val l = (((seg.start - ws) / 60f) * 5f).dp
                    val w = (((seg.end - seg.start) / 60f) * 5f).dp
                    // Half-open interval: a programme ending exactly at now is already past.
                    val isNow = now >= seg.start && now < seg.end
                    // A past programme opens the programme menu, a current one tunes live, and a
                    // future one only previews the channel. Focusing a segment scrolls the shared
                    // timeline so the segment's start sits at the left edge.
                    Tv(Modifier.offset(x = l).width(w).fillMaxHeight().padding(horizontal = 1.dp).background(if (isNow) C.now else C.panel, RoundedCornerShape(4.dp)), onClick = { when { now >= seg.end -> { pgmMenu.value = seg }; now >= seg.start -> {
                        trackOpenLive(ctx, prefs, ch)
                        // If the channel is not in chans, index 0 is used instead of -1.
                        Player.state.tune(chans.indexOfFirst { it.id == ch.id }.coerceAtLeast(0), seg)
                    }; else -> { previewCh.value = ch } } }, onLongClick = { menuFor.value = ch }, onFocus = { focusCh.value = ch; focusSeg.value = seg; scope.launch { hs.animateScrollTo(with(dens) { (((seg.start - ws) / 60f) * 5f).dp.roundToPx() }) } }) {
                        Column(Modifier.padding(5.dp)) {
                            HhMm(seg.start, 12, C.muted)
                            Text(seg.title, fontSize = 13.sp, color = C.text, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
                // The 2 dp now-marker is drawn only when now falls inside [ws, we).
                if (now in ws until we) Box(Modifier.offset(x = (((now - ws) / 60f) * 5f).dp).width(2.dp).fillMaxHeight().background(C.white.copy(alpha = 0.7f)))
            }
        }
    }
}

/*
 * Draws a full-screen live TV guide: a group list on the left, and on the right a preview pane
 * with details of the focused programme, a day bar with a sort control, a time header, and one row
 * per channel on a shared horizontal timeline. channelsOf and liveGroups decide which channels and
 * groups appear. segments and pxAt turn EPG entries and times into slices and pixel offsets at
 * DP_PER_MIN dp per minute. FullGuide keeps focus, menu, preview and day state and hands the same
 * State holders to every ChannelRowItem. One ScrollState keeps the header and all rows aligned,
 * and Preview plays the focused channel muted, tied to the screen's lifecycle.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixvitix.core.Category
import com.ixvitix.core.ChannelSort
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.GuideDay
import com.ixvitix.core.LiveStream
import com.ixvitix.core.UserOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timeline scale: one minute of airtime is 5 dp wide, so an hour is 300 dp and the half-hour
 * header ticks are 150 dp apart.
 */
internal const val DP_PER_MIN = 5f
/**
 * The header's date label uses this width, so the scrolling tick area starts just to its right.
 */
val CH_W = 220.dp

/** Turn a channel's [epg] into a contiguous list of slices across [ws, we]; gaps become empty slices of at most an hour. */
fun segments(epg: List<EpgEntry>, ws: Long, we: Long): List<Seg> {
    // cur is the end of what has been covered so far (times in seconds). Each slice starts at cur,
    // so slices are contiguous and never overlap. Example: with ws=0, we=7200 and one entry
    // 1800..5400, the result is (0,1800,null), (1800,5400,p), (5400,7200,null).
    val out = mutableListOf<Seg>(); var cur = ws
    // Empty stretches are cut into chunks of at most 3600 s, so a 5400 s gap becomes 3600 + 1800.
    // When to is not past cur, nothing is added and cur stays put.
    fun gap(to: Long) { var t = cur; while (t < to) { val e = minOf(to, t + 3600); out.add(Seg(t, e, null)); t = e }; cur = t }
    for (p in epg) {
        // Skips entries already covered by earlier slices and entries that start at or after the
        // window end.
        if (p.end <= cur || p.start >= we) continue
        // maxOf means a programme that began before ws, or overlaps the previous one, is clipped
        // to start at cur rather than going back in time.
        gap(maxOf(p.start, cur))
        val e = minOf(p.end, we)
        if (e > cur) { out.add(Seg(cur, e, p)); cur = e }
    }
    // The closing gap fills up to we. With an empty epg, a 24-hour window becomes 24 empty
    // one-hour slices.
    gap(we); return out
}

/** Pixels from the window start [ws] to [t] on the timeline. */
fun pxAt(density: Density, ws: Long, t: Long) = with(density) { ((t - ws) / 60f * DP_PER_MIN).dp.roundToPx() }

/**
 * Animates so that t sits 40 dp from the left edge, clamped at 0. Example: t = ws + 30 min gives
 * 150 dp minus 40 dp, so the scroll lands at 110 dp in pixels.
 */
fun scrollTo(scope: CoroutineScope, hs: ScrollState, density: Density, ws: Long, t: Long) {
    scope.launch { hs.animateScrollTo(maxOf(pxAt(density, ws, t) - with(density) { 40.dp.roundToPx() }, 0)) }
}

/** The channels of live group [cat] ("__all", "__fav", "__recent" or a category id), hidden ones left out. */
fun channelsOf(cat: String, all: List<LiveStream>, favIds: List<String>, allCats: List<Category>): List<LiveStream> {
    val prefs = App.inst.prefs
    // Under "__all", a channel whose categoryId is not among the visible categories is dropped,
    // while a channel with no category is kept.
    val ids = allCats.map { c -> c.id }.toSet()
    val raw = App.inst.visibleChannels(all)
    // Favorites keep the user's order from prefs.favOrder. Recent follows prefs.recent and drops
    // ids that are no longer among the visible channels. Favourite ids are compared as strings.
    val shown = when (cat) {
        "__all" -> raw.filter { it.categoryId == null || ids.contains(it.categoryId) }
        "__fav" -> UserOrder.apply(raw.filter { it.id.toString() in favIds }, prefs.favOrder, LiveChannelKey)
        "__recent" -> prefs.recent.mapNotNull { id -> raw.firstOrNull { it.id == id } }
        else -> raw.filter { it.categoryId == cat }
    }
    // The condition holds for every group except "__fav" and "__recent". Those two keep their own
    // order, and every other group is sorted with its stored sort mode.
    return when {
        cat == "__all" || (cat != "__fav" && cat != "__recent") -> ChannelSort.sort(shown, prefs.sortFor(cat), prefs.recent)
        else -> shown
    }
}

/** The live groups: Favorites, Recent and All channels, then [allCats]. */
fun liveGroups(allCats: List<Category>): List<Category> {
    val prefs = App.inst.prefs
    val groups = listOf(Category("__fav", "Favorites"), Category("__recent", "Recent"), Category("__all", "All channels"))
    // When favFirst is off, the order becomes Recent, All channels, the categories, and Favorites
    // last.
    return if (prefs.favFirst) groups + allCats else groups.drop(1) + allCats + groups[0]
}

@Composable
fun FullGuide() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no client, nothing is drawn.
    val client = App.inst.client ?: return
    val prefs = App.inst.prefs
    // Seeded from the App caches, so a second visit can skip loading.
    var cats by remember { mutableStateOf(App.inst.liveCats) }
    var all by remember { mutableStateOf(App.inst.liveAll) }
    var err by remember { mutableStateOf<String?>(null) }

    // Loads the live lists only if they are not cached. A failure is stored as text for the error
    // screen, and EpgCache.ensureFull runs in both cases.
    LaunchedEffect(Unit) {
        if (all == null) {
            try {
                App.inst.loadLive(client); cats = App.inst.liveCats; all = App.inst.liveAll
            } catch (e: Exception) { err = e.message ?: e.toString() }
        }
        EpgCache.ensureFull()
    }
    // The EPG version is handed to each row along with the rest of the shared state.
    val epgTick = EpgCache.version.collectAsState()
    val favIdsState = App.inst.db.fav().ids("live").collectAsState(initial = emptyList())
    val favIds by favIdsState
    // rememberSaveable keeps the chosen group and day across recreation. The first group comes
    // from prefs.favStartGroup.
    val catState = rememberSaveable { mutableStateOf(if (prefs.favStartGroup) "__fav" else "__all") }
    var cat by catState
    val dayState = rememberSaveable { mutableStateOf(0) }
    var day by dayState                       // 0=today
    // The sort mode lives in prefs, not in Compose state, so the sort button bumps this counter to
    // change a key of chans and force a re-sort.
    var sortTick by remember { mutableStateOf(0) }
    val focusChState = remember { mutableStateOf<LiveStream?>(null) }
    var focusCh by focusChState
    val focusSegState = remember { mutableStateOf<Pair<LiveStream, EpgEntry?>?>(null) }
    val focusSeg by focusSegState
    val menuForState = remember { mutableStateOf<LiveStream?>(null) }
    var menuFor by menuForState
    var pickedSeg by remember { mutableStateOf<Pair<LiveStream, EpgEntry>?>(null) }
    val previewState = remember { mutableStateOf<LiveStream?>(null) }
    var preview by previewState

    if (err != null) { Loading("Error: $err"); return }
    if (all == null) { Loading(); return }

    val allCats = App.inst.visibleCats(cats ?: emptyList(), "live")
    val pgmMenuState = remember { mutableStateOf<Pair<LiveStream, EpgEntry>?>(null) }
    var pgmMenu by pgmMenuState
    // menuFor is a key, so opening or closing the channel menu recomputes the list. all is
    // non-null here because of the return above.
    val chans = remember(cat, all, favIds, allCats, menuFor, sortTick) { channelsOf(cat, all!!, favIds, allCats) }

    // Live preview of the focused channel, started after a 1s dwell.
    LaunchedEffect(focusCh) {
        // The effect restarts on every focus change, which cancels a pending delay. Only a channel
        // that stays focused for a full second gets previewed, and the old preview is cleared at
        // once.
        preview = null
        if (prefs.preview && focusCh != null) { delay(1000); preview = focusCh }
    }

    // rowHeight 0 gives 40 dp, 2 gives 60 dp, and any other value gives 48 dp.
    val rowH = (when (prefs.rowHeight) { 0 -> 40; 2 -> 60; else -> 48 }).dp
    // On screens narrower than 840 dp, the group list shrinks from 190 dp to 130 dp.
    val compact = LocalConfiguration.current.screenWidthDp < 840

    // ── timeline geometry ──
    val now = System.currentTimeMillis() / 1000
    // recompute the window only when the day or the half hour changes
    val (ws, we) = remember(day, now / 1800) { GuideDay.window(day, now) }
    // Full timeline width. Example: a 24-hour window is 1440 min × 5 = 7200 dp.
    val total = ((we - ws) / 60 * DP_PER_MIN).dp
    val hs = rememberScrollState()                 // one scroll drives header + every row
    val density = LocalDensity.current
    // Local shorthands that bind this screen's density, window start, scope and scroll state.
    fun pxAt(t: Long) = pxAt(density, ws, t)
    fun scrollTo(t: Long) = scrollTo(scope, hs, density, ws, t)
    // today: bring "now" into view; past days: open 18 h into the window
    LaunchedEffect(day) {
        // Resetting first means future days open at the window start.
        hs.scrollTo(0)
        // Today: "now" is placed 60 dp from the left edge.
        when { day == 0 -> hs.scrollTo(maxOf(pxAt(now) - with(density) { 60.dp.roundToPx() }, 0))
            // 64800 s is 18 hours into the window.
            day < 0 -> hs.scrollTo(pxAt(ws + 64800)) }
    }

    Row(Modifier.fillMaxSize()) {
        // group list
        LazyColumn(Modifier.width(if (compact) 130.dp else 190.dp).fillMaxHeight().background(C.panel.copy(alpha = 0.6f)).padding(6.dp)) {
            val cs = liveGroups(allCats)
            // Each item gets catState, which is the state the group selection lives in.
            items(cs.size) { i -> FullGuideCategoryItem(cs, catState)(this, i) }
        }
        // right column: preview + programme info, day bar, time header, channel rows
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // The preview and info strip takes the top 35% of the right column.
            Row(Modifier.fillMaxWidth().fillMaxHeight(0.35f).padding(10.dp)) {
                Box(Modifier.fillMaxHeight().aspectRatio(16f / 9f).background(C.panel2, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center) {
                    val pv = preview
                    // live preview once the dwell has elapsed, otherwise the focused channel's logo
                    if (prefs.preview && pv != null) Preview(client.liveUrl(pv.id, App.inst.liveExt()))
                    else focusCh?.let { Logo(it.icon, Modifier.size(120.dp, 72.dp)) }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // focusSeg pairs the channel with the focused entry. An empty slice has a null
                    // entry, which shows "No information".
                    val pc = focusSeg?.first
                    val pp = focusSeg?.second
                    T(pp?.title ?: "No information", 22, bold = true, maxLines = 2)
                    if (pp != null) {
                        T("${hhmm(pp.start)} \u2014 ${hhmm(pp.end)}  \u2022  ${durText(pp.durationMin)}", 14, C.silver)
                        // progress through the programme that is on now
                        if (pp.isNow() && prefs.showProgress) {
                            Box(Modifier.padding(vertical = 6.dp).width(260.dp).height(3.dp).background(C.focus)) {
                                // Fraction of the programme already aired. Example: 30 min into a
                                // 60-min show gives 0.5, so 130 dp of the 260 dp bar is filled. It
                                // is clamped to 0..1.
                                Box(Modifier.fillMaxHeight().fillMaxWidth(((now - pp.start).toFloat() / (pp.end - pp.start)).coerceIn(0f, 1f)).background(C.white))
                            }
                        }
                        T(pp.description, 13, C.dim, maxLines = 4)
                    }
                    pc?.let { T(it.name, 13, C.dim) }
                }
            }

            // day navigation + sort
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Day limits come from prefs. At a limit, the arrow is drawn in C.focus and its
                // click does nothing.
                val minD = -prefs.pastDays
                val maxD = prefs.futureDays
                Tv(onClick = { if (day > minD) day-- }) {
                    T("\u25c0", 14, if (day > minD) C.silver else C.focus, modifier = Modifier.padding(10.dp, 6.dp))
                }
                // Days beyond ±1 show the window start as a date.
                T(when (day) {
                    -1 -> "Yesterday"
                    0 -> "Today"
                    1 -> "Tomorrow"
                    else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(ws * 1000))
                }, 14, bold = true, modifier = Modifier.widthIn(min = 90.dp))
                Tv(onClick = { if (day < maxD) day++ }) {
                    T("\u25b6", 14, if (day < maxD) C.silver else C.focus, modifier = Modifier.padding(10.dp, 6.dp))
                }
                // From another day it jumps to today, and LaunchedEffect(day) then scrolls to now.
                // On today it animates the scroll back to now.
                Tv(onClick = { if (day != 0) day = 0 else scrollTo(now) }) {
                    T("Now", 14, C.silver, modifier = Modifier.padding(10.dp, 6.dp))
                }
                Spacer(Modifier.weight(1f))
                if (cat != "__fav" && cat != "__recent") {
                    // Cycles the group's sort mode through 0, 1 and 2. The label clamps the stored
                    // value so it always indexes ChannelSort.labels inside its range.
                    Tv(onClick = { prefs.setSortFor(cat, (prefs.sortFor(cat) + 1) % 3); sortTick++ }) {
                        T("Sort: ${ChannelSort.labels[prefs.sortFor(cat).coerceIn(0, 2)]}", 13, C.silver,
                            modifier = Modifier.padding(10.dp, 6.dp))
                    }
                }
            }

            // date + time header (shared scroll)
            Row(Modifier.fillMaxWidth().height(24.dp)) {
                // The label shows the current time, not the day being viewed.
                val df = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault())
                T(df.format(Date(now * 1000)), 12, C.silver, modifier = Modifier.width(CH_W).padding(start = 8.dp))
                Box(Modifier.weight(1f).horizontalScroll(hs)) {
                    Box(Modifier.width(total).fillMaxHeight()) {
                        // A tick every 1800 s, each offset (t − ws) / 60 × 5 dp, so ticks are 150
                        // dp apart.
                        var t = ws; while (t < we) { T(hhmm(t), 12, C.dim, modifier = Modifier.offset(x = ((t - ws) / 60 * DP_PER_MIN).dp)); t += 1800 }
                        // The now line is drawn only when now falls inside the window, and it uses
                        // float minutes for a finer position than the ticks.
                        if (now in ws until we) Box(Modifier.offset(x = ((now - ws) / 60f * DP_PER_MIN).dp).width(2.dp).fillMaxHeight().background(C.white))
                    }
                }
            }
            // list + timeline
            if (chans.isEmpty()) EmptyState(if (cat == "__fav") "No favorites yet \u2014 long-press a channel to add" else "No channels in this group")
            LazyColumn(Modifier.fillMaxSize()) {
                // Every row gets the same scroll state, window bounds and State holders, so focus,
                // menus and preview are shared across rows.
                itemsIndexed(chans, key = FullGuideChannelKey) { i, _ ->
                    ChannelRowItem(i, chans, rowH, epgTick, dayState, prefs, hs, menuForState, focusChState, focusSegState, chans, ctx,
                        previewState, favIdsState, total, ws, we, now, density, scope, pgmMenuState)
                }
            }
        }
    }
    // menus
    menuFor?.let { ch ->
        ChannelMenu(ch, onDismiss = { menuFor = null })
    }
    // pgmMenuState is handed to the rows, so a row sets the programme whose menu opens here.
    pgmMenu?.let { (ch, p) ->
        val has = Reminders.has(ch.id, p.start)
        ItemMenu("${p.title} \u2022 ${dayLabel(p.start)} ${hhmm(p.start)}", listOf(
            (if (has) "\ud83d\udd14 Cancel reminder" else "\ud83d\udd14 Remind me") to {
                if (has) Reminders.remove(ctx, ch.id, p.start)
                else Reminders.add(ctx, ch, p) },
            "\u25cf Record" to { RecordService.schedule(ctx, ch, p) },
            "\u25b6 Watch channel now" to { playCh(chans, prefs, ctx, { preview = it }, ch) },
        )) { pgmMenu = null }
    }
}

/**
 * Clears the preview first, records lastChannel, then plays the whole list as a queue starting at
 * ch. If ch is not in the list, indexOf gives −1 and playback starts at the first channel.
 */
fun playCh(chans: List<LiveStream>, prefs: Prefs, ctx: Context, setPreview: (LiveStream?) -> Unit, ch: LiveStream) {
    setPreview(null); val idx = chans.indexOf(ch); prefs.lastChannel = ch.id
    play(ctx, liveItems(chans), maxOf(idx, 0))
}
fun playArchive(chans: List<LiveStream>, ctx: Context, ch: LiveStream, p: EpgEntry) {
    // PlayQueue.archive is set before play is called, with the same queue and start rules as
    // playCh.
    val idx = chans.indexOf(ch); PlayQueue.archive = p; play(ctx, liveItems(chans), maxOf(idx, 0))
}
private fun favCh(scope: CoroutineScope, ctx: Context, ch: LiveStream) {
    // The favourite is stored under the channel id as a string, the form channelsOf compares
    // against.
    scope.launch { toggleFav(ctx, Favorite("live", ch.id.toString(), ch.name, ch.icon)) }
}

@Composable
private fun Preview(url: String) {
    val ctx = LocalContext.current
    // build-once muted player, swap the URL when it changes
    val player = remember { ExoPlayer.Builder(ctx).build().apply { volume = 0f } }
    // Each new URL replaces the media item and restarts playback.
    LaunchedEffect(url) { player.setMediaItem(MediaItem.fromUri(url)); player.prepare(); player.playWhenReady = true }
    // Stop the preview when the screen stops and resume it when it starts again.
    val life = LocalLifecycleOwner.current
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) player.stop()
            else if (e == Lifecycle.Event.ON_START && player.mediaItemCount > 0) { player.prepare(); player.play() }
        }
        // Leaving composition both unregisters the observer and releases the player.
        life.lifecycle.addObserver(obs); onDispose { life.lifecycle.removeObserver(obs); player.release() }
    }
    // Controls are hidden and the view is not focusable, so D-pad focus stays on the guide.
    AndroidView(factory = { PlayerView(it).apply { useController = false; this.player = player; isFocusable = false } },
        modifier = Modifier.fillMaxSize())
}

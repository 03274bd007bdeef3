/*
 * Plays the queue that PlayQueue's static fields hand over, and turns remote keys into channel
 * zaps, typed channel numbers, timeshift seeks and the opening of panels. onCreate copies
 * PlayQueue.index, consumes PlayQueue.archive, then either passes the current URL to an external
 * player or builds an ExoPlayer and calls start. Zapping, number entry, previous-channel and panel
 * picks all go through onDrawerZap, which saves the resume point before start replaces the media.
 * Compose state fields drive Screen, and coroutine jobs debounce digit entry, seek steps and the
 * info timeout. durText and dayLabel format text for the info overlay.
 */
package com.ixvitix.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C as MediaC
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixvitix.core.Catchup
import com.ixvitix.core.ChannelNumber
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.Placements
import com.ixvitix.core.ServerTime
import com.ixvitix.core.XtreamClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// "2 hours 27 minutes" / "45 minutes"
fun durText(min: Int) = run {
    // Integer division splits the minutes: 147 gives h=2, m=27, so "2 hours 27 minutes"; 60 gives
    // "1 hour"; 0 or a negative value leaves both parts null, so the empty join becomes "0
    // minutes".
    val h = min / 60; val m = min % 60
    listOfNotNull(if (h > 0) "${h} hour${if (h > 1) "s" else ""}" else null,
                  if (m > 0) "${m} minute${if (m > 1) "s" else ""}" else null).joinToString(" ").ifEmpty { "0 minutes" }
}

// "Today" / "Yesterday" / "Tomorrow", otherwise a short date
fun dayLabel(sec: Long): String {
    // sec is epoch seconds, so it is scaled to milliseconds; both calendars use the default time
    // zone.
    val d = java.util.Calendar.getInstance().apply { timeInMillis = sec * 1000 }
    val today = java.util.Calendar.getInstance()
    // Counted in calendar days, so 31 December to 1 January is one day.
    val diff = java.time.temporal.ChronoUnit.DAYS.between(today.toInstant().atZone(today.timeZone.toZoneId()).toLocalDate(),
               d.toInstant().atZone(d.timeZone.toZoneId()).toLocalDate()).toInt()
    // A positive diff is a future day; beyond one day either way the date shows as short weekday,
    // day and month in the default locale.
    return when (diff) { 0 -> "Today"; -1 -> "Yesterday"; 1 -> "Tomorrow";
        else -> java.text.SimpleDateFormat("EEE d MMM", java.util.Locale.getDefault()).format(d.time) }
}

/**
 * Plays PlayQueue.items from PlayQueue.index: live channels (with catch-up when PlayQueue.archive
 * is set or when rewinding an archive channel), movies, episodes and recording files. Up/down zap,
 * digits pick a channel, OK / held OK / Menu open the channel drawer, the groups or the info.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Read through App on every access, so a changed setting applies on its next use.
     */
    val prefs: Prefs get() = App.inst.prefs
    /**
     * Position in PlayQueue.items; it is Compose state, so Screen and Info recompose when a zap
     * changes it.
     */
    var index by mutableStateOf(0)
    var drawer by mutableStateOf(false)
    var groups by mutableStateOf(false)
    /**
     * Starts true, so the overlay shows at launch; showInfo hides it again after Prefs.infoDelay.
     */
    private var info by mutableStateOf(true)
    /**
     * Digits typed so far, at most four, shown at the top end until enterNumber clears them.
     */
    private var digits by mutableStateOf("")
    /**
     * A saved resume point that is being offered; while it is non-null the dialog shows and
     * dispatchKeyEvent passes keys on.
     */
    private var offer by mutableStateOf<Resume.Entry?>(null)
    /** Start (epoch s) of the catch-up request playing; null while live. */
    private var catchupStart by mutableStateOf<Long?>(null)
    /**
     * Stays uninitialised when the external player path finishes early, which is why saveResume,
     * onStart, onStop and onDestroy check isInitialized.
     */
    lateinit var player: ExoPlayer
    /**
     * Carries the delayed reconnect; onDestroy clears it before the player is released.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var infoJob: Job? = null
    private var digitJob: Job? = null
    private var seekJob: Job? = null
    /**
     * Sum of seek steps pressed within the current 0.7 s window; null when no seek is pending.
     */
    private var seekTarget: Long? = null
    /**
     * Set only by an OK press handled on a live channel, so a release that belongs to a press made
     * elsewhere is not taken as a short OK.
     */
    private var okDown = false
    /**
     * Marks that a held OK already ran its long action, so the release does not also run the short
     * one.
     */
    private var longFired = false

    /**
     * Null when index is out of range, for example with an empty queue.
     */
    fun cur(): PlayQueue.Item? = PlayQueue.items.getOrNull(index)

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Crash.screen("player")
        // Copied once; from here on, zaps and playlist transitions change index.
        index = PlayQueue.index
        // The archive request is consumed here, so a later plain play() starts live.
        val archive = PlayQueue.archive
        PlayQueue.archive = null
        if (prefs.externalPlayer) {
            // With no app for ACTION_VIEW, startActivity throws; runCatching swallows it and the
            // activity finishes either way.
            cur()?.let { runCatching { startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(it.url), "video/*")) } }
            finish(); return
        }
        player = newPlayer()
        setContent { MaterialTheme(colorScheme = getMrScheme()) { Screen() } }
        // A null archive starts live; otherwise playback begins at the programme start.
        start(archive?.start)
    }

    private fun newPlayer(): ExoPlayer {
        // Streams are fetched through the shared OkHttp client with a fixed user agent.
        val factory = OkHttpDataSource.Factory(XtreamClient.defaultHttp).setUserAgent("MRTV/1.0")
        // Prefs.buffer: 0 small, 1 normal, 2 large.
        val (min, max) = listOf(5_000 to 15_000, 15_000 to 50_000, 30_000 to 120_000)[prefs.buffer.coerceIn(0, 2)]
        // With Prefs.buffer 1 the player keeps 15 to 50 s buffered, and needs 2.5 s to start and 5
        // s after a rebuffer; coerceIn maps any out-of-range value to 0 or 2.
        val control = DefaultLoadControl.Builder().setBufferDurationsMs(min, max, 2500, 5000).build()
        return ExoPlayer.Builder(this).setLoadControl(control)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, factory))).build().apply {
                // Subtitle tracks stay disabled unless captions are on in Prefs.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(MediaC.TRACK_TYPE_TEXT, !prefs.captionsOn).build()
                addListener(object : Player.Listener {
                    override fun onPlayerError(e: PlaybackException) {
                        // The same media item is prepared again after 3 s; posting on handler lets
                        // onDestroy cancel a pending retry.
                        if (prefs.autoReconnect) handler.postDelayed({ prepare(); play() }, 3000)
                        else Toast.makeText(this@PlayerActivity, "Playback failed: ${e.errorCodeName}", Toast.LENGTH_LONG).show()
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // A finished movie or episode leaves Continue watching.
                        if (state == Player.STATE_ENDED) cur()?.takeIf { !it.live }?.let { Resume.remove(it.url) }
                    }
                    override fun onMediaItemTransition(m: MediaItem?, reason: Int) {
                        // The next queued episode plays, at the end of one (which leaves Continue watching) or on next.
                        if (cur()?.live != false || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
                        // cur() still points at the item that just ended, because index is not
                        // updated yet, so it is the finished item that leaves Continue watching.
                        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) cur()?.let { Resume.remove(it.url) }
                        // The player's index matches PlayQueue.items, because start loaded the
                        // whole list in order.
                        index = currentMediaItemIndex
                    }
                })
            }
    }

    /** Plays cur(): live, or from [fromSec] (epoch s) through the server's timeshift. */
    private fun start(fromSec: Long? = null) {
        // An empty queue or an out-of-range index closes the player.
        val item = cur() ?: return finish()
        val id = item.streamId
        if (item.live && id != null) {
            // The lists write lastChannel before they open the player, so the channel played before is the head of recent.
            val before = prefs.recent.firstOrNull() ?: prefs.lastChannel
            // prevChannel changes only when the channel really differs, so replaying the same
            // channel keeps the earlier previous one.
            if (before != id) prefs.prevChannel = before
            prefs.lastChannel = id
            prefs.pushRecent(id)
        }
        var url = item.url
        var offset = 0L
        // Reset first, so a start without fromSec plays live and position() reports now.
        catchupStart = null
        val client = App.inst.client
        if (fromSec != null && id != null && client != null) {
            // The URL is built from the request's startSec and durationMin, and offsetMs is the
            // point to seek to after prepare.
            val r = Catchup.request(fromSec, System.currentTimeMillis() / 1000)
            url = client.catchupUrl(id, r.startSec, r.durationMin, ServerTime.zone(prefs.serverTz))
            offset = r.offsetMs
            catchupStart = r.startSec
        }
        // Movies and episodes play with the queue around them, so the controller's next and an ending go on through it.
        if (item.live) player.setMediaItem(MediaItem.fromUri(url))
        else player.setMediaItems(PlayQueue.items.map { MediaItem.fromUri(it.url) }, index, 0)
        player.prepare()
        // A catch-up request can begin before the wanted second, so the player seeks forward by
        // the offset.
        if (offset > 0) player.seekTo(offset)
        player.playWhenReady = true
        // Only non-live items with a saved position above zero offer a resume; live items clear
        // any earlier offer.
        offer = if (item.live) null else Resume.get(item.url)?.takeIf { it.posMs > 0 }
        showInfo()
    }

    /**
     * Stores the movie or episode position so Resume can offer it later.
     */
    private fun saveResume() {
        val item = cur() ?: return
        if (item.live || !::player.isInitialized) return
        val pos = player.currentPosition
        // Skipped at zero and after the end, so an item that STATE_ENDED removed is not saved
        // again; an unknown duration is stored as 0.
        if (pos > 0 && player.playbackState != Player.STATE_ENDED) Resume.save(item, pos, player.duration.coerceAtLeast(0))
    }

    fun onDrawerZap(i: Int) {
        // Also guards against -1 from onItemClicked when the item is no longer in the queue.
        if (i !in PlayQueue.items.indices) return
        // Runs before index changes, so the position is saved against the item being left.
        saveResume()
        index = i; drawer = false; groups = false
        start()
    }

    /**
     * indexOf uses data class equality, so the first equal item in the queue is played.
     */
    fun onItemClicked(item: PlayQueue.Item) = onDrawerZap(PlayQueue.items.indexOf(item))

    fun toggleFav(item: PlayQueue.Item) {
        val id = item.streamId ?: return
        // Calls the top-level two-argument toggleFav in a coroutine tied to the activity's
        // lifecycle.
        lifecycleScope.launch { toggleFav(this@PlayerActivity, Favorite("live", id.toString(), item.title, item.icon)) }
    }

    /** One step through the queue, wrapping; Prefs.zapInvert turns the direction round. */
    private fun zap(delta: Int) {
        val n = PlayQueue.items.size
        // floorMod wraps in both directions: with 10 items, index 0 and delta -1 gives 9, and
        // index 9 with +1 gives 0.
        if (n > 0) onDrawerZap(Math.floorMod(index + if (prefs.zapInvert) -delta else delta, n))
    }

    /** Back to Prefs.prevChannel: in the queue, else in all visible channels. */
    private fun previous() {
        val prev = prefs.prevChannel
        // The queue is searched first, so the current list stays in place when it already holds
        // the channel.
        val i = PlayQueue.items.indexOfFirst { it.live && it.streamId == prev }
        if (i >= 0) return onDrawerZap(i)
        val vis = App.inst.liveAll?.let { App.inst.visibleChannels(it) } ?: return
        val j = vis.indexOfFirst { it.id == prev }
        // Otherwise the queue is rebuilt from all visible channels before zapping; when neither
        // holds the channel, nothing happens.
        if (j >= 0) { PlayQueue.items = liveItems(vis); onDrawerZap(j) }
    }

    // Typed digits gather for 1.5 s (4 at most), then pick the channel by number or position.
    private fun digit(d: Int) {
        // Typing 1, 2, 3, 4, 5 keeps "2345"; each digit restarts the 1.5 s timer.
        digits = (digits + d).takeLast(4)
        digitJob?.cancel()
        digitJob = lifecycleScope.launch { delay(1500); enterNumber() }
    }

    private fun enterNumber() {
        val typed = digits
        digits = ""
        // Prefs.numberMode 1 matches only by position in the queue; a null result shows a toast
        // and keeps the channel.
        val i = ChannelNumber.resolveNums(typed, PlayQueue.items.map { it.num }, positionOnly = prefs.numberMode == 1)
        if (i == null) Toast.makeText(this, "No channel $typed", Toast.LENGTH_SHORT).show() else onDrawerZap(i)
    }

    /** Position now playing, epoch s: live is now. */
    private fun position(): Long = catchupStart?.let { it + player.currentPosition / 1000 } ?: (System.currentTimeMillis() / 1000)

    // Steps gather for 0.7 s; the target is clamped to the archive, and within LIVE_EDGE_SEC of now plays live.
    private fun seek(delta: Long) {
        val item = cur() ?: return
        // The first press starts from the time now playing, and later presses within the window
        // add to the pending target.
        val target = (seekTarget ?: position()) + delta
        seekTarget = target
        seekJob?.cancel()
        seekJob = lifecycleScope.launch {
            // Only the last press in a burst survives this delay, so one start handles the whole
            // sum.
            delay(700)
            seekTarget = null
            val t = Catchup.clamp(target, System.currentTimeMillis() / 1000, item.archiveDays)
            // A null clamp returns to live when catch-up is playing, and does nothing when already
            // live.
            if (t != null) start(t) else if (catchupStart != null) start()
        }
    }

    /**
     * Action codes: 1 opens the groups, 2 shows the info, and any other value opens the channel
     * drawer.
     */
    private fun action(a: Int) = when (a) { 1 -> groups = true; 2 -> showInfo(); else -> drawer = true }

    private fun showInfo() {
        info = true
        infoJob?.cancel()
        // Prefs.infoDelay is in seconds.
        infoJob = lifecycleScope.launch { delay(prefs.infoDelay * 1000L); info = false }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val item = cur()
        val code = e.keyCode
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        // The release of an OK pressed here ends that press, also when its long action opened a panel.
        if (e.action == KeyEvent.ACTION_UP && ok && okDown) { okDown = false; if (!longFired) action(prefs.okAction); longFired = false; return true }
        // Open panels and dialogs, and the controls of a movie, take the keys.
        if (drawer || groups || offer != null || item?.live != true) return super.dispatchKeyEvent(e)
        // On a live channel, releases of OK and Menu are consumed, because their actions already
        // ran on the press.
        if (e.action == KeyEvent.ACTION_UP) return if (ok || code == KeyEvent.KEYCODE_MENU) true else super.dispatchKeyEvent(e)
        // From here only presses are handled.
        if (e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)
        when (code) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> digit(code - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> zap(1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> zap(-1)
            KeyEvent.KEYCODE_LAST_CHANNEL -> previous()
            // Rewind works only on channels with an archive, and the step size depends on how long
            // the key has repeated.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> if (item.archive) seek(-Catchup.step(e.repeatCount))
            // Forward works only during catch-up, so live playback is never moved ahead.
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (catchupStart != null) seek(Catchup.step(e.repeatCount))
            KeyEvent.KEYCODE_MENU -> action(prefs.longOkAction)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                okDown = true
                // The first auto-repeat marks a held OK and runs the long action once; Menu runs
                // the same action directly.
                if (e.repeatCount == 1) { longFired = true; action(prefs.longOkAction) }
            }
            else -> return super.dispatchKeyEvent(e)
        }
        // Keys handled above are consumed so the view does not also act on them.
        return true
    }

    @Composable
    private fun Screen() {
        val item = cur()
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The PlayerView is created once; update reapplies the controller (movies and episodes
            // only) and the resize mode from Prefs.aspect on each recomposition.
            AndroidView(factory = { PlayerView(it).apply { player = this@PlayerActivity.player } }, update = {
                it.useController = item?.live == false
                it.resizeMode = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM)[prefs.aspect.coerceIn(0, 2)]
            }, modifier = Modifier.fillMaxSize())
            if (info && item != null) Info(item)
            if (digits.isNotEmpty()) T(digits, 40, bold = true, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
            if (drawer) Panel {
                val items = PlayQueue.items
                items(items.size, key = ChannelDrawerKey({ i, _ -> i }, items), contentType = ChannelDrawerContentType(items)) { i ->
                    ChannelDrawerItem(items, this@PlayerActivity)(this, i)
                }
            }
            if (groups) Groups()
        }
        // Back is intercepted only while a panel is open; otherwise the default back finishes the
        // activity.
        BackHandler(drawer || groups) { drawer = false; groups = false }
        // posMs 754000 shows "Resume from 12:34"; playback already runs from 0, so choosing the
        // beginning only removes the saved entry, and either choice clears offer.
        offer?.let { r ->
            ItemMenu(r.title, listOf(
                "Resume from ${r.posMs / 60_000}:${"%02d".format(r.posMs / 1000 % 60)}" to { player.seekTo(r.posMs) },
                "Start from the beginning" to { Resume.remove(r.url) },
            )) { offer = null }
        }
    }

    @Composable
    private fun Panel(content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) =
        LazyColumn(Modifier.width(360.dp).fillMaxHeight().background(C.panel.copy(alpha = 0.92f)).padding(8.dp),
            state = rememberLazyListState((index - 3).coerceAtLeast(0)), content = content)

    /** The live groups; favourites and recent channels join them as channels of those groups. */
    @Composable
    private fun Groups() {
        // Favourite ids come from the database as state, so the panel updates when a favourite is
        // toggled.
        val favIds by App.inst.db.fav().ids("live").collectAsState(initial = emptyList())
        val cats = App.inst.visibleCats(App.inst.liveCats.orEmpty(), "live")
        val all = App.inst.visibleChannels(App.inst.liveAll.orEmpty())
        // Copies get the group ids "__fav" and "__recent", so a channel can appear in its own
        // group and in these; recent ids not among visible channels are dropped.
        val vis = all + all.filter { it.id.toString() in favIds }.map { it.copy(categoryId = "__fav") } +
            prefs.recent.mapNotNull { id -> all.firstOrNull { it.id == id }?.copy(categoryId = "__recent") }
        val list = liveGroups(cats)
        val ok = cats.map { it.id }.toSet()
        Panel {
            items(list.size, key = GroupPanelKey({ _, c -> c.id }, list), contentType = GroupPanelContentType(list)) { i ->
                GroupPanelItem(list, vis, this@PlayerActivity, ok)(this, i)
            }
        }
    }

    /** Channel, programme on now and next, the clock; hidden after Prefs.infoDelay. */
    @Composable
    private fun BoxScope.Info(item: PlayQueue.Item) {
        // The EPG list resets when the channel changes and is loaded only for live items that have
        // a stream id.
        var epg by remember(item.streamId) { mutableStateOf<List<EpgEntry>>(emptyList()) }
        LaunchedEffect(item.streamId) { val id = item.streamId; if (item.live && id != null) epg = EpgCache.get(id, item.epgId) }
        val nowSec = System.currentTimeMillis() / 1000
        // Now and Next are of the time playing: during catch-up, the programme played.
        val at = position()
        // position() gives the time being played, so during catch-up Now is the programme being
        // watched.
        val i = epg.indexOfFirst { it.isNow(at) }
        val onNow = epg.getOrNull(i)
        // Without a current programme, Next is the first one that starts after the time being
        // played.
        val next = if (i >= 0) epg.getOrNull(i + 1) else epg.firstOrNull { it.start > at }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(C.panel.copy(alpha = 0.85f)).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                item.num?.takeIf { item.live }?.let { T("$it", 22, C.silver, bold = true, modifier = Modifier.padding(end = 12.dp)) }
                T(item.title, 22, bold = true, modifier = Modifier.weight(1f))
                if (prefs.showClock) T(hhmm(nowSec), 18, C.silver)
            }
            // Shown only during catch-up, with the day and time at which the request starts.
            catchupStart?.let { T("\u27f2 From ${dayLabel(it)} ${hhmm(it)}", 14, C.silver) }
            onNow?.let { T("Now: ${it.title}   ${hhmm(it.start)} \u2013 ${hhmm(it.end)} \u2022 ${durText(it.durationMin)}", 15) }
            next?.let { T("Next: ${it.title}   ${dayLabel(it.start)} ${hhmm(it.start)}", 14, C.dim) }
            AdBanner(Placements.PLAYER)
        }
    }

    /**
     * Playback resumes when the activity is visible again.
     */
    override fun onStart() { super.onStart(); if (::player.isInitialized) player.playWhenReady = true }

    override fun onStop() {
        super.onStop()
        // The resume point is saved before pausing, while the position is still current.
        saveResume()
        // Playback stops in the background (Prefs.bgPlayback is off).
        if (::player.isInitialized) player.playWhenReady = false
    }

    override fun onDestroy() {
        // Pending reconnects are dropped first, so none can prepare a player that has been
        // released.
        handler.removeCallbacksAndMessages(null)
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }
}

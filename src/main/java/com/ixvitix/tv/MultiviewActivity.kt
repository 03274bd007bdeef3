/*
 * Shows up to two live streams side by side, each in its own ExoPlayer, with tiles read from the
 * shared Multiview.tiles list and the focused index mirrored into Multiview.focus. bind() compares
 * each tile's resolved URL with the bound array and rebuilds only the players whose URL changed,
 * then tune() gives the focused one sound and a higher video cap. Compose reads the players
 * through the views counter, while focus, zoom, picker and menu are Compose state that drive
 * layout, key handling and overlays. onStop releases everything and onStart rebinds, so bind()
 * must follow any release().
 */
package com.ixvitix.tv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.ixvitix.core.XtreamClient

/**
 * Two live streams side by side. Only the focused tile plays with its audio;
 * OK makes a tile full screen; holding OK or MENU opens a per-tile menu to
 * replace or remove a channel. Player references live in plain fields rather
 * than composition state. If the second stream hits a decoder error we explain
 * and drop to a single stream.
 */
class MultiviewActivity : ComponentActivity() {

    /**
     * One slot per tile and null when that tile has no stream; index i always pairs with bound[i]
     * and Multiview.tiles[i].
     */
    val players = arrayOfNulls<ExoPlayer>(2)
    /**
     * URL each player was built for, so bind() can skip tiles whose channel did not change.
     */
    private val bound = arrayOfNulls<String>(2)
    private var focus by mutableStateOf(0)
    private var zoom by mutableStateOf(false)
    /**
     * Index of the tile whose channel picker is open, or null when it is closed; menu below works
     * the same way for the per-tile menu.
     */
    private var picker by mutableStateOf<Int?>(null)
    private var menu by mutableStateOf<Int?>(null)
    /**
     * Posts the delayed retries from onError on the main thread; release() clears them so no retry
     * touches a released player.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Players are plain fields (not Compose state); bumping this recomposes.
    private val views = mutableStateOf(0)

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A stored focus outside 0..1 is clamped, so a value of 3 becomes 1.
        focus = Multiview.focus.coerceIn(0, 1)
        Crash.screen("multiview")
        setContent { MaterialTheme(colorScheme = getMrScheme()) { Screen() } }
    }

    private fun newPlayer(): ExoPlayer {
        // Small buffers, since two players run at once.
        val factory = OkHttpDataSource.Factory(XtreamClient.defaultHttp).setUserAgent("MRTV/1.0")
        // In order: 6 s minimum buffer, 15 s maximum, 1.5 s before playback starts and 3 s after a
        // rebuffer.
        val control = DefaultLoadControl.Builder()
            .setBufferDurationsMs(6000, 15000, 1500, 3000)
            .setPrioritizeTimeOverSizeThresholds(true).build()
        return ExoPlayer.Builder(this).setLoadControl(control)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, factory)))
            .build()
    }

    /** Only the focused tile has sound; the others ask for a smaller rendition. */
    private fun tune() {
        // With focus 1, player 0 gets volume 0, forced lowest bitrate and an 854x480 cap, while
        // player 1 gets volume 1 and a 1280x720 cap.
        players.forEachIndexed { i, p ->
            if (p == null) return@forEachIndexed
            val primary = i == focus
            p.volume = if (primary) 1f else 0f
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setForceLowestBitrate(!primary)
                .setMaxVideoSize(if (primary) 1280 else 854, if (primary) 720 else 480)
                .build()
        }
    }

    /**
     * A stream id is turned into a live URL through the client first; the item's own url is used
     * when there is no id or that lookup yields null.
     */
    private fun url(item: PlayQueue.Item): String? {
        val sid = item.streamId
        if (sid != null) {
            App.inst.client!!.liveUrl(sid, App.inst.liveExt())?.let { return it }
        }
        return item.url
    }

    /** (Re)bind players whose channel changed. */
    fun bind() {
        // Both slots are always visited, so a tile that vanished (getOrNull gives null) gets its
        // old player released and bound set to null.
        for (i in 0 until 2) {
            val want = Multiview.tiles.getOrNull(i)?.let { url(it) }
            if (want == bound[i]) continue
            // The old player is released before the new one is built, and bound is updated even
            // when the new URL is null.
            players[i]?.release(); players[i] = null; bound[i] = want
            if (want == null) continue
            val p = newPlayer()
            players[i] = p
            p.addListener(object : Player.Listener {
                // The slot index is captured so the error handler knows which tile failed.
                override fun onPlayerError(e: PlaybackException) = onError(i, e)
            })
            val mi = MediaItem.Builder().setUri(want).apply {
                // Only URLs ending in .m3u8 get an explicit HLS MIME type; other URLs are left for
                // the media source factory to detect.
                if (want.endsWith(".m3u8")) setMimeType("application/x-mpegURL")
            }.build()
            p.setMediaItem(mi); p.prepare(); p.playWhenReady = true
        }
        tune()
        // Bumping the counter makes tiles that read it recompose and attach the new player
        // objects.
        views.value++
    }

    private fun onError(i: Int, e: PlaybackException) {
        // This range is the media3 decoder error codes; it only removes the second tile, so a
        // decoder failure on tile 0 falls through to the retry path.
        if (e.errorCode in 4001..4005 && i > 0) {
            Toast.makeText(this, "This device can't play two channels at once here. Showing one channel.",
                Toast.LENGTH_LONG).show()
            remove(i); return
        }
        // Any other error re-prepares the same player after 2 s; if the slot was released or
        // replaced meanwhile, the lookup by index acts on whatever is there then.
        handler.postDelayed({ players[i]?.let { it.prepare(); it.play() } }, 2000)
    }

    private fun remove(i: Int) {
        // The bounds check lets removal of an already-empty slot go on to rebind.
        if (i < Multiview.tiles.size) Multiview.tiles.removeAt(i)
        // Removing the last tile closes the screen instead of leaving an empty grid.
        if (Multiview.tiles.isEmpty()) { finish(); return }
        focus = 0; zoom = false; bind()
    }

    private fun release() {
        // Passing null clears every pending callback, including the 2 s retries.
        handler.removeCallbacksAndMessages(null)
        for (i in players.indices) { players[i]?.release(); players[i] = null; bound[i] = null }
    }

    /** Hand the focused tile over to the single player. */
    private fun exitToFocused() {
        // With no tile at the focused index there is nothing to hand over, so the screen just
        // closes.
        val item = Multiview.tiles.getOrNull(focus) ?: run { finish(); return }
        release()
        val liveAll = App.inst.liveAll
        val ch = liveAll?.let { App.inst.visibleChannels(it) }
        // When the focused stream id is found in the visible channel list, that whole list goes to
        // play() with the match index; otherwise only the tile itself is passed.
        val i = ch?.indexOfFirst { it.id == item.streamId } ?: -1
        if (ch != null && i >= 0) play(this, liveItems(ch), i) else play(this, listOf(item), 0)
        // Tiles are cleared after handing over, so the next multiview starts empty.
        Multiview.tiles.clear()
        finish()
    }

    // MENU opens the per-tile menu for the focused tile.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // MENU is intercepted only when no picker or menu is already open, and only for a focused
        // tile that holds a channel.
        if (picker == null && menu == null) {
            if (e.action == KeyEvent.ACTION_DOWN && e.keyCode == KeyEvent.KEYCODE_MENU &&
                focus < Multiview.tiles.size) { menu = focus; return true }
        }
        return super.dispatchKeyEvent(e)
    }

    @Composable
    fun Screen() {
        // Keyed on the tile count, so adds and removes rebind; a replacement keeps the count,
        // which is why Picker calls bind() itself.
        LaunchedEffect(Multiview.tiles.size) { bind() }
        // Every focus or zoom change is written back to Multiview.focus and re-runs tune().
        LaunchedEffect(focus, zoom) { Multiview.focus = focus; tune() }

        // BACK first closes the picker, then the menu, then leaves full screen, and only then
        // hands the focused tile to the single player.
        BackHandler { when {
            picker != null -> picker = null
            menu != null -> menu = null
            zoom -> zoom = false
            else -> exitToFocused()
        } }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxSize().padding(if (zoom) 0.dp else 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                for (i in 0 until 2) {
                    // In zoom only the focused tile is composed, and it fills the height with no
                    // padding or corner radius.
                    if (zoom && i != focus) continue
                    val item = Multiview.tiles.getOrNull(i)
                    // Each tile keeps its own requester across recompositions so focus can be
                    // moved to it.
                    val req = remember { FocusRequester() }
                    // Clicking an empty tile opens the picker; clicking a filled one focuses it
                    // and toggles zoom.
                    Tv(
                        modifier = Modifier.weight(1f)
                            .then(if (zoom) Modifier.fillMaxHeight() else Modifier.aspectRatio(16f / 9f))
                            .focusRequester(req),
                        onClick = { if (item == null) picker = i else { focus = i; zoom = !zoom } },
                        onFocused = { focus = i },
                        shape = RoundedCornerShape(if (zoom) 0.dp else 8.dp),
                        onLongClick = { if (item == null) picker = i else menu = i },
                        content = { _ ->
                            // Reading the counter recomposes the tile after bind() swaps players.
                            views.value
                            val player = players[i]
                            if (player != null) {
                                // The PlayerView is created once; update re-runs on recomposition,
                                // so a swapped player is attached to the existing view.
                                AndroidView(
                                    factory = { PlayerView(it).apply { useController = false } },
                                    update = { it.player = player },
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                // A tile without a player shows its title, or Empty when no
                                // channel is assigned.
                                T(item?.title ?: "Empty", 14, C.dim, modifier = Modifier.padding(8.dp))
                            }
                        }
                    )
                    // Re-run on each zoom toggle so the focused tile regains focus after the
                    // layout changes; runCatching swallows the failure if the requester is not yet
                    // attached.
                    if (i == focus) LaunchedEffect(zoom) { runCatching { req.requestFocus() } }
                }
            }
            // The hint row is hidden in full screen.
            if (!zoom) T("OK full screen   Hold OK / MENU replace or remove   BACK exit to the selected channel",
                12, C.dim, modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp))

            // The picker is drawn last inside the Box, so it sits above the tiles.
            picker?.let { Picker(it) }
        }
        // If the menu's tile disappeared, for example after a removal, the menu state is reset
        // instead of showing a stale title.
        menu?.let { idx ->
            val item = Multiview.tiles.getOrNull(idx)
            if (item == null) menu = null
            else ItemMenu(item.title, listOf(
                "Replace channel" to { picker = idx },
                "Remove from Multiview" to { remove(idx) },
                "Watch full screen" to { focus = idx; exitToFocused() },
            ), onDismiss = { menu = null })
        }
    }

    @Composable
    private fun Picker(i: Int) {
        // Computed once while the picker stays open; an unloaded channel list gives an empty list
        // and the hint below.
        val ch = remember { App.inst.liveAll?.let { App.inst.visibleChannels(it) } ?: emptyList() }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f))
            Column(Modifier.width(420.dp).fillMaxHeight().background(Color(0xF0111214)).padding(8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                T("Choose a channel", 18, bold = true, modifier = Modifier.padding(8.dp))
                if (ch.isEmpty()) T("Open Live TV once to load channels.", 14, C.dim, modifier = Modifier.padding(8.dp))
                LazyColumn {
                    val choices = liveItems(ch)
                    // Picking for an existing slot replaces it; picking for slot 1 while only slot
                    // 0 exists appends, then both overlays close and the players rebind.
                    items(choices) { choice ->
                        Tv(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                if (i < Multiview.tiles.size) Multiview.tiles[i] = choice else Multiview.tiles.add(choice)
                                picker = null
                                menu = null
                                bind()
                            },
                            onFocused = {},
                            content = { _ -> T(choice.title, 16, modifier = Modifier.padding(8.dp)) }
                        )
                    }
                }
            }
        }
    }

    /**
     * onStop cleared bound, so this bind() rebuilds players; on a first start, the later
     * LaunchedEffect bind() finds the URLs unchanged and creates none.
     */
    override fun onStart() { super.onStart(); if (Multiview.tiles.isNotEmpty()) bind() }
    override fun onStop() { super.onStop(); release() }
    /**
     * release() only acts on non-null slots, so running it after onStop already did is harmless.
     */
    override fun onDestroy() { release(); super.onDestroy() }
}

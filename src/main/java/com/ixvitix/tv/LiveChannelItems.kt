/*
 * Turns a list of live channels into lazy-list rows, one per channel, each keyed by
 * LiveChannelIdOf. Every row reads the app preferences while composing to pick compact or regular
 * sizes and to decide whether to show the number, logo and name. Row handlers are built from the
 * shared menuFor and sel states, and the star inside the row is its own focus target. NowLine is
 * called for each row and fills in the current programme from EpgCache.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.ChannelLabel
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineScope

// Builds one focusable row per live channel: number, logo, name, now-playing line,
// a favourite toggle and a marker for the last watched channel.
internal class LiveChannelItems(
    private val chans: List<LiveStream>,
    private val menuFor: MutableState<LiveStream?>,
    private val sel: MutableState<LiveStream?>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val favIds: State<List<String>>
) : Function1<LazyListScope, Unit> {
    /**
     * Runs once with the lazy list's scope and adds one item per entry in chans, in list order.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = chans.size,
            key = { i: Int -> LiveChannelIdOf(i, chans[i]) },
            contentType = { i -> chans[i]; null }) { i ->
            val c = chans[i]; val prefs = App.inst.prefs
            // Compact mode shrinks several sizes: row minimum height goes from 64 to 44 dp, the
            // logo from 56×36 to 42×26 dp, and the name from size 15 with two lines to size 14
            // with one line.
            val compact = prefs.listCompact
            Tv(
                Modifier.fillMaxWidth().heightIn(min = if (compact) 44.dp else 64.dp),
                openChannelMenu(c, menuFor),
                LiveChannelSelect(c, sel),
                onClick = LiveChannelPlay(c, ctx, chans, i),
                content = { _ ->
                    Row(
                        Modifier.fillMaxSize().padding(6.dp),
                        Arrangement.Start,
                        Alignment.CenterVertically
                    ) {
                        // The label is worked out once per row and used both as the text and as
                        // the third argument to Logo.
                        val display = ChannelLabel.name(c.name, c.id)
                        // The number comes from c.num together with the row index i, in a column
                        // at least 28 dp wide.
                        if (prefs.showNumbers) T(
                            ChannelLabel.number(c.num, i),
                            13,
                            C.dim,
                            modifier = Modifier.widthIn(min = 28.dp).padding(end = 6.dp)
                        )
                        if (prefs.showLogos) {
                            Logo(
                                c.icon,
                                Modifier.size(if (compact) 42.dp else 56.dp, if (compact) 26.dp else 36.dp),
                                display
                            )
                            Spacer(Modifier.width(10.dp))
                        }
                        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                            // The name is shown whenever logos are hidden, so each row shows at
                            // least a logo or a name even if showNames is off.
                            if (prefs.showNames || !prefs.showLogos) T(
                                display,
                                if (compact) 14 else 15,
                                maxLines = if (compact) 1 else 2
                            )
                            NowLine(c.id, c.epgChannelId)
                        }
                        // The star is a separate focus target whose click toggles the favourite, not
                        // the row's LiveChannelPlay.
                        Tv(
                            onClick = LiveChannelFavLaunch(scope, ctx, c),
                            content = { LiveChannelFavIcon(c, favIds)(this, it) }
                        )
                        // This check reads lastChannel during composition, and the tag is placed
                        // after the star.
                        if (c.id == App.inst.prefs.lastChannel) T(
                            "  last",
                            11,
                            C.dim
                        )
                    }
                })
        }
    }
}

/** The programme on now on a channel, from the guide data. */
@Composable
fun NowLine(id: Int, epgId: String?) {
    // Changes to the cache version are collected as state, so the effect below restarts and looks
    // up the entry again when the guide data is reloaded.
    val v by EpgCache.version.collectAsState()
    // Keying remember on id resets the entry to null when a row gets a different channel. Without
    // it, the old channel's programme would stay on screen until the new lookup finished.
    var now by remember(id) { mutableStateOf<EpgEntry?>(null) }
    // This takes the first guide entry whose isNow() is true. If no entry matches, now stays null
    // and the line below draws nothing.
    LaunchedEffect(id, v) { now = EpgCache.get(id, epgId).firstOrNull { it.isNow() } }
    now?.let { T("${hhmm(it.start)}  ${it.title}", 12, C.dim) }
}

/*
 * Provides shared Compose building blocks: a brand mark image, an empty-state screen and a pulsing
 * loading screen that both use it, and a channel context menu. The menu reads favourite ids from
 * the database as a flow and settles on one programme to act on: either the one passed in or the
 * channel's next upcoming EPG entry. It then builds label-to-action pairs for ItemMenu. Those
 * actions call into toggleFav, RecordService, Reminders, Multiview and the app's prefs and live
 * list.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Gorilla brand mark. */
@Composable
fun GorillaMark(size: Int, modifier: Modifier = Modifier, alpha: Float = 1f) {
    // Width is 0.725 of the height, so size 110 gives a mark about 79.75dp wide and 110dp tall.
    Image(
        painter = painterResource(R.drawable.mark),
        contentDescription = null,
        modifier = modifier
            .size(width = (size * 0.725f).dp, height = size.dp)
            .alpha(alpha),
    )
}

/** Branded empty state: mark + message. */
@Composable
fun EmptyState(msg: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A fixed alpha of 0.55 keeps the mark dimmer than the message text below it.
            GorillaMark(110, alpha = 0.55f)
            Spacer(Modifier.height(12.dp))
            Text(
                msg,
                modifier = Modifier.widthIn(max = 420.dp),
                color = C.dim,
                fontSize = textSp(16),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Branded loading indicator: pulsing gorilla mark + label. */
@Composable
fun BrandLoading(msg: String = "Loading…") {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val t = rememberInfiniteTransition(label = "pulse")
        // Alpha runs from 0.25 to 0.8 in 900 ms, then back again because of Reverse, so one full
        // pulse takes 1.8 s and repeats for as long as this is composed.
        val pulse by t.animateFloat(
            initialValue = 0.25f, targetValue = 0.8f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "a",
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            GorillaMark(72, alpha = pulse)
            Spacer(Modifier.height(10.dp))
            T(msg, 14, C.dim)
        }
    }
}

/** Context menu on a channel: favorite / record / reminder for the next
 *  airing / multiview / record now / hide. */
@Composable
fun ChannelMenu(ch: LiveStream, program: EpgEntry? = null, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Not the menu's own scope: picking an entry closes the menu, which would cancel the toggle.
    val scope = remember { CoroutineScope(Dispatchers.Main) }
    // Favourites of kind "live" are matched by the channel id as a string. Because the initial
    // value is an empty list, the first frame always shows "Add to Favorites" until the flow
    // emits.
    val favIds by App.inst.db.fav().ids("live").collectAsState(initial = emptyList())
    // The show to act on: the given programme, else the channel's next
    // upcoming airing (EPG fetched on demand).
    var next by remember { mutableStateOf(program) }
    // Runs once per channel id, and fetches only when no programme was passed. If no EPG entry
    // starts after now, next stays null and the record and reminder entries are left out.
    LaunchedEffect(ch.id) {
        if (program == null) {
            // Epoch seconds, the same unit as EpgEntry.start in these comparisons.
            val now = System.currentTimeMillis() / 1000
            next = EpgCache.get(ch.id, ch.epgChannelId).firstOrNull { it.start > now }
        }
    }
    val nowS = System.currentTimeMillis() / 1000
    // Recomputed on every composition, so a programme that has already started is dropped. For
    // example, start 1000 with now 1005 gives null and no record or reminder entries.
    val upcoming = next?.takeIf { it.start > nowS }
    ItemMenu(
        ch.name,
        buildList {
            add((if (favIds.contains(ch.id.toString())) "★ Remove from Favorites"
                 else "☆ Add to Favorites") to { scope.launch { toggleFav(ctx, Favorite("live", ch.id.toString(), ch.name, ch.icon)) } })
            if (upcoming != null) {
                add("● Record: ${upcoming.title} (${hhmm(upcoming.start)})" to
                    { RecordService.schedule(ctx, ch, upcoming) })
                // The label checks Reminders.has when the list is built, but the action checks it
                // again when clicked, so the action follows the state at click time.
                add((if (Reminders.has(ch.id, upcoming.start)) "🔔 Cancel reminder"
                     else "🔔 Remind me: ${upcoming.title}") to {
                    if (Reminders.has(ch.id, upcoming.start)) Reminders.remove(ctx, ch.id, upcoming.start)
                    else Reminders.add(ctx, ch, upcoming)
                })
            }
            // Multiview and record-now are offered only when the menu was opened for the channel
            // itself, not for a specific programme.
            if (program == null) add("⧉ Add to Multiview" to { Multiview.add(ctx, liveItems(listOf(ch)).first()) })
            if (program == null) add("● Record now (60 min)" to { RecordService.recordNow(ctx, ch, 60) })
            add("Hide channel" to {
                // Appends this channel's id string to the stored hiddenCh value.
                App.inst.prefs.hiddenCh = App.inst.prefs.hiddenCh + ch.id.toString()
                App.inst.liveAll = App.inst.liveAll // reassign to run the setter again
                Toast.makeText(ctx, "${ch.name} hidden. Unhide in Settings › Hidden channels.", Toast.LENGTH_LONG).show()
            })
        },
        onDismiss,
    )
}

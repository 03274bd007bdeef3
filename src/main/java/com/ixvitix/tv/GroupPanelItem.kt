/*
 * Draws one row of the category panel. A click rebuilds the play queue from that category's
 * channels and switches from the group panel to the channel drawer. The channels are taken from
 * vis, sorted by ChannelSort using the category's sort preference and the recent list, then
 * converted with liveItems into PlayQueue.items.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category
import com.ixvitix.core.LiveStream
import android.widget.Toast
import com.ixvitix.core.ChannelSort

class GroupPanelItem(
    private val items: List<Category>,
    private val vis: List<LiveStream>,
    private val activity: PlayerActivity,
    private val ok: Set<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val c = items[index]; val fr = remember { FocusRequester() }
        Tv(
             modifier = Modifier.fillMaxWidth().focusRequester(fr),
             onClick = {
                    val sorted = ChannelSort.sort(
                        (if (c.id == "__all") {
                            // The "__all" row takes channels that have no category or whose
                            // category is in ok.
                            vis.filter { it.categoryId == null || it.categoryId in ok }
                        }
                        else vis.filter { it.categoryId == c.id }), activity.prefs.sortFor(
                            c.id
                        ), activity.prefs.recent
                    )
                    if (sorted.isEmpty()) {
                        // An empty result shows a toast and returns, leaving the queue and panels
                        // unchanged.
                        Toast.makeText(activity, "No channels in ${c.name}", Toast.LENGTH_SHORT).show(); return@Tv
                    }
                    val cr = activity.cur()?.streamId; val live = sorted.liveItems()
                    val j = live.indexOfFirst { it.streamId == cr }
                    if (j >= 0) {
                        PlayQueue.items = live
                        activity.index = j
                    }
                    else {
                        // Otherwise the current item, if any, is appended. For example, 5 live
                        // items plus the current one give index 5. A null cur() appends nothing,
                        // so the index lands on the last channel.
                        PlayQueue.items = live + listOfNotNull(activity.cur())
                        activity.index = PlayQueue.items.size - 1
                    }
                    activity.groups = false; activity.drawer = true
                }
            ) {
                    T(c.name, 15, modifier = Modifier.padding(12.dp))
                }
                // Only the first row asks for focus when the panel is composed.
                if (index == 0) LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
            }
}

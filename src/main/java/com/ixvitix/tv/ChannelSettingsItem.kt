/*
 * Builds the channel-list settings section as a composable content block. Each row is drawn
 * through the injected opt callback with a label, a current-value text and a click action that
 * writes straight to Prefs. Under a heading, hidden channels are listed one row each, and the
 * block ends with the group manager.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.ChannelSort

class ChannelSettingsItem(
    private val opt: @Composable (String, String, () -> Unit) -> Unit,
    private val prefs: Prefs,
    private val ctx: Context
) {

    /**
     * Default sort cycles 0→1→2→0 on each click. The shown label index is clamped to 0..2, so an
     * out-of-range stored value still picks a label. Recent limit steps up by one and wraps from
     * 10 or more back to 3 (4→5, 10→3), then writes the recent list back through its setter.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        opt("Default channel sort", ChannelSort.labels[prefs.defaultSort.coerceIn(0, 2)],
            { prefs.defaultSort = (prefs.defaultSort + 1) % 3 })
        T("Each group can also be sorted from its Sort button.", 12, C.dim,
            modifier = Modifier.padding(horizontal = 12.dp))
        opt("Recent channels to remember", prefs.recentMax.toString(),
            { prefs.recentMax = if (prefs.recentMax >= 10) 3 else prefs.recentMax + 1; prefs.recent = prefs.recent })
        opt("Clear recent channels", "${prefs.recent.size} saved",
            { prefs.recent = emptyList(); Toast.makeText(ctx, "History cleared", Toast.LENGTH_SHORT).show() })

        T("Hidden channels", 16, bold = true, modifier = Modifier.padding(start = 12.dp, top = 12.dp))
        val hidden = prefs.hiddenCh
        if (hidden.isEmpty()) {
            T("None. Long-press a channel \u203a Hide channel.", 13, C.dim,
                maxLines = 2, modifier = Modifier.padding(12.dp))
        } else {
            opt("Unhide all", "${hidden.size} hidden") { prefs.hiddenCh = emptySet() }
        }
        for (id in hidden) {
            // Resolves a display name by matching the stored string id against the full live list.
            // It falls back to "Channel <id>" when that list is null or has no match.
            val name = App.inst.liveAll?.firstOrNull { it.id.toString() == id }?.name ?: "Channel $id"
            // Removes only this id, leaving the other hidden channels in place.
            opt(name, "Unhide") { prefs.hiddenCh = prefs.hiddenCh - id }
        }

        T("Groups (show, hide, reorder)", 16, bold = true,
            modifier = Modifier.padding(start = 12.dp, top = 12.dp))
        ManageGroups()
    }
}

/*
 * Builds the live-channel top bar: a sort chip that cycles the current category's saved sort
 * order, and a chip that switches between the list and the guide. Clicks write to the shared cat,
 * guide and sortTick states and to prefs, and bumping sortTick lets anything that reads it
 * recompose.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.ChannelSort

internal class LiveCatTopBarContent(
    private val cat: MutableState<String?>,
    private val guide: MutableState<Boolean>,
    private val sortTick: MutableState<Int>,
) {
    @Composable operator fun invoke(row: RowScope) {
        // The sort chip is hidden for the "__fav" and "__recent" groups and while the guide is
        // shown.
        if (cat.value != "__fav" && cat.value != "__recent" && !guide.value) {
            val onRefresh = remember { LiveCatRefresh(cat, sortTick) }
            Tv(onClick = onRefresh, content = LiveCatTopBarChip(cat))
        }
        val onGuide = remember { LiveGuideToggle(guide) }
        Tv(
            onClick = onGuide,
            content = LiveGuideChip(guide)
        )
    }
}

/** The sort chip's click: the group's next sort order. */
internal class LiveCatRefresh(private val cat: MutableState<String?>, private val sortTick: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        val c = cat.value ?: return
        // Cycles 0→1→2→0, so a saved 2 becomes (2+1)%3 = 0; a null category changes nothing.
        App.inst.prefs.setSortFor(c, (App.inst.prefs.sortFor(c) + 1) % 3); sortTick.value++
    }
}

internal fun LiveCatTopBarChip(cat: MutableState<String?>): @Composable BoxScope.(Boolean) -> Unit = {
    T("Sort: ${ChannelSort.labels[App.inst.prefs.sortFor(cat.value ?: "").coerceIn(0, 2)]}", 13, C.silver, modifier = Modifier.padding(10.dp, 6.dp))
}

/** Switches the channel list and its guide grid. */
internal class LiveGuideToggle(private val guide: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { guide.value = !guide.value }
}

internal fun LiveGuideChip(guide: MutableState<Boolean>): @Composable BoxScope.(Boolean) -> Unit = {
    T(if (guide.value) "List" else "Guide", 13, C.silver, modifier = Modifier.padding(10.dp, 6.dp))
}

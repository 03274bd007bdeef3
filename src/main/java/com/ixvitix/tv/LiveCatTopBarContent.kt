package com.ixvitix.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class LiveCatTopBarContent(
    private val cat: MutableState<String?>,
    private val guide: MutableState<Boolean>,
    private val sortTick: MutableState<Int>,
) : @Composable RowScope.() -> Unit {
    @Composable override fun invoke(p1: RowScope) {
        // Refresh applies only to real categories: the "__fav" and "__recent" lists and the guide
        // view get no refresh chip.
        if (cat.value != "__fav" && cat.value != "__recent" && !guide.value) {
            // The callback holds the state objects, not their values, so remembering it once still
            // sees later category changes.
            val onRefresh = remember { LiveCatRefresh(cat, sortTick) }
            Tv(onClick = onRefresh, leading = LiveCatTopBarChip(cat))
        }
        val onGuide = remember { LiveGuideToggle(guide) }
        Tv(
            onClick = onGuide,
            leading = LiveGuideChip(guide)
        )
    }
}

/*
 * Renders the Favorites settings section: two on/off toggles flipped in Prefs through opt, then
 * the ordered editor for live favourites. Any change from that editor increments the shared tick
 * counter.
 */
package com.ixvitix.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FavoritesItem(
    private val opt: @Composable (String, String, () -> Unit) -> Unit,
    private val prefs: Prefs,
    private val tick: MutableState<Int>
) {

    /**
     * Each toggle inverts its stored flag, and onOff supplies the shown value text.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        opt("Open Favorites group first", onOff(prefs.favStartGroup), { prefs.favStartGroup = !prefs.favStartGroup })
        opt("Show Favorites at top of groups", onOff(prefs.favFirst), { prefs.favFirst = !prefs.favFirst })
        ManageOrdered("live", prefs.favOrder, { prefs.favOrder = it }) { tick.value++ }
    }
}

/*
 * Click handler that toggles a favourite without blocking the click by launching the suspend
 * toggle in the given scope.
 */
package com.ixvitix.tv

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toggle this item's favourite state. */
private class FavoriteToggleClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val favorite: Favorite
) : () -> Unit {
    override fun invoke() {
        // The toggle lives as long as scope and is cancelled along with it.
        scope.launch { favoriteToggle(ctx, favorite) }
    }
}

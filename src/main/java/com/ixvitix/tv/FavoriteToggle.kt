package com.ixvitix.tv

import android.content.Context

/** Toggle this item's favourite state. */
private suspend fun favoriteToggle(ctx: Context, favorite: Favorite) {
    // Suspends, so callers must run it inside a coroutine.
    toggleFav(ctx, favorite)
}

package com.ixvitix.tv

import android.content.Context
import android.widget.Toast

/** Toggle this item's favourite state. */
internal suspend fun favoriteToggle(ctx: Context, favorite: Favorite) {
    // Suspends, so callers must run it inside a coroutine.
    toggleFav(ctx, favorite)
}

/** Adds [f] to Favorites (channels) or My list (movies, series), or removes it when it is there. */
suspend fun toggleFav(ctx: Context, f: Favorite) {
    val dao = App.inst.db.fav()
    if (dao.has(f.type, f.itemId) > 0) { removeItem(f, ctx); return }
    dao.add(f)
    Toast.makeText(ctx, "Added to ${if (f.type == "live") "Favorites" else "My list"}", Toast.LENGTH_SHORT).show()
}

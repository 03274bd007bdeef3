/*
 * Toggles a VOD stream as a movie favorite, keyed by its id as text.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.VodStream

private suspend fun toggleMovieFavorite(ctx: Context, v: VodStream) {
    toggleFav(ctx, Favorite("movie", v.id.toString(), v.name, v.icon, v.ext))
}

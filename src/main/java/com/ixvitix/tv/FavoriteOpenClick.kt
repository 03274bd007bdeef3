/*
 * Click handler for a stored favourite: a movie becomes a one-item play queue built from the
 * client's movie URL and starts at position 0. Any other type sets openSeries to a Series built
 * from the stored fields.
 */
package com.ixvitix.tv

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixvitix.core.Series
import com.ixvitix.core.XtreamClient

/** Movies play straight away; series open their detail screen. */
internal class FavoriteOpenClick(
    private val favorite: Favorite,
    private val ctx: Context,
    private val client: XtreamClient,
    private val openSeries: MutableState<Series?>
) : () -> Unit {
    override fun invoke() {
        // Only the exact type "movie" plays; every other value, "live" included, takes the series
        // branch.
        if (favorite.type == "movie") {
            play(
                ctx, listOf(
                    PlayQueue.Item(
                        favorite.name,
                        client.movieUrl(favorite.itemId.toInt(), favorite.ext),
                        favorite.icon,
                        null,
                        false,
                        vodId = favorite.itemId.toInt(),
                        ext = favorite.ext
                    )
                ), 0
            )
        } else openSeries.value = Series(favorite.itemId.toInt(), favorite.name, favorite.icon, null, null, null)
    }
}

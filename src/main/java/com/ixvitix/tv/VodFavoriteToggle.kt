/*
 * Works as an index callback that launches a coroutine on the given scope, builds a movie Favorite
 * from the chosen VodStream and hands it to toggleFav.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.VodStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VodFavoriteToggle(
    private val scope: CoroutineScope,
    private val list: List<VodStream>,
    private val context: Context
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        scope.launch {
            // An out-of-range index throws inside the launched coroutine, not from invoke itself.
            val item = list[index]
            // Remaining Favorite parameters keep their defaults
            val fav = Favorite(
                "movie",
                item.id.toString(),
                item.name,
                item.icon,
                item.ext
            )
            toggleFav(context, fav)
        }
    }
}

/*
 * Draws the channel cell of one guide row as a horizontal line holding an optional number, a logo,
 * an optional name and a favourite star. Prefs switch the number and the name on or off. The star
 * depends on favIds. Because favIds.value is read inside the composable, the row recomposes
 * whenever the favourites list changes.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.ChannelLabel
import com.ixvitix.core.LiveStream

/**
 * Content of one channel row in the guide: optional channel number, logo,
 * optional channel name and a star for favourites.
 */
internal class ChannelRowContent(
    private val prefs: Prefs,
    private val stream: LiveStream,
    private val index: Int,
    private val favIds: State<List<String>>,
) {
    @Composable
    operator fun BoxScope.invoke(visible: Boolean) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 6.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            // A positive stream number is shown as it is; otherwise the 1-based list position is
            // shown, so num 0 at index 4 shows "5".
            if (prefs.showNumbers) T((if (stream.num > 0) stream.num else index + 1).toString(),
                13, C.dim, modifier = Modifier.width(36.dp))
            Logo(stream.icon, Modifier.size(50.dp, 34.dp), ChannelLabel.name(stream.name, stream.id))
            if (prefs.showNames) {
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the name take the width left over in the Row, which keeps the
                // star at the end. maxLines = 2 lets a long name wrap once.
                T(ChannelLabel.name(stream.name, stream.id), 13, maxLines = 2, modifier = Modifier.weight(1f))
            }
            // Favourite ids are kept as strings, so the numeric id is turned into a string before
            // this linear search of the list.
            if (favIds.value.contains(stream.id.toString())) T(" ★", 12, C.silver)
        }
    }
}

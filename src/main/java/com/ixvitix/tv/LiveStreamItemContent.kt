/*
 * Draws one live-channel row in a lazy list, showing the stream name and its category name when
 * one is found. A long press stores the stream in the shared chMenu state, and a click is handled
 * by whatever playChannel returns.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvitix.core.LiveStream

@Composable
internal fun LazyItemScope.LiveStreamItemContent(
    items: List<LiveStream>,
    chMenu: MutableState<LiveStream?>,
    context: Context,
    list: List<LiveStream>,
    index: Int
) {
    // Display and long press use items[index], while a click plays list from the same index, so
    // index must fit both.
    val stream = items[index]
    // Matches categoryId against App.inst.liveCats. The result is null when the categories are not
    // loaded or none match, and that hides the second line.
    val group = App.inst.liveCats?.firstOrNull { it.id == stream.categoryId }?.name
    // playChannel runs during composition, not on click, and its result becomes the click handler.
    Tv(
        modifier = Modifier.fillMaxWidth(),
        onLongClick = {
            chMenu.value = stream
        },
        onClick = playChannel(context, list, index),
        content = {
            Column(Modifier.padding(4.dp)) {
                T(stream.name, 15)
                if (group != null)
                    T(group, 12, C.dim)
            }
        }
    )
}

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
private fun LazyItemScope.LiveStreamItemContent(
    items: List<LiveStream>,
    chMenu: MutableState<LiveStream?>,
    context: Context,
    list: List<LiveStream>,
    index: Int
) {
    // Display and long press use items[index], while a click hands doItWith list with the same
    // index and a position-to-entry lookup, so index must fit both.
    val stream = items[index]
    Tv(
        modifier = Modifier.fillMaxWidth(),
        onLongClick = {
            chMenu.value = stream
        },
        onClick = {
            doItWith(
                context,
                list,
                index
            ) { _, n ->
                list[n]
            }
        },
        content = {
            Column(Modifier.padding(4.dp)) {
                TvText(stream.name, height = 1.4f)
                // A null group leaves the second line out.
                if (stream.group != null)
                    TvText("${stream.group}", size = 12.sp, color = Secondary, maxLines = 1)
            }
        }
    )
}

/*
 * Draws the header row above channel search results, with the channel count.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.LiveStream

@Composable
internal fun LazyItemScope.ChannelsHeader(list: List<LiveStream>) {
    // The count comes from list.size, so an empty list shows "(0)".
    T("TV channels (${list.size})", 15, C.silver, true, modifier = Modifier.padding(8.dp))
}

/*
 * Draws one row of the channel drawer for a list index. The row is a focusable tile showing the
 * one-based position and title, so index 0 shows as "1. <title>". A click passes the item to
 * activity.onItemClicked, and a long click toggles it as a favourite.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class ChannelDrawerItem(private val items: List<PlayQueue.Item>, private val activity: PlayerActivity) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    )
    {
        val item = items[index]; val focusRequester = remember { FocusRequester() }
        Tv(
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            onClick = { activity.onItemClicked(item) },
            selected = index == activity.index,
            onLongClick = { activity.toggleFav(item) }
        ) {
            T("${index + 1}. ${item.title}", 15, modifier = Modifier.padding(12.dp))
        }
        // Only the row equal to activity.index asks for focus, once when it enters composition.
        // runCatching swallows any exception thrown by requestFocus.
        if (index == activity.index) LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    } }

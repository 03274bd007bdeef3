/*
 * Shows a filled star when the channel's id, compared as a string, is in favIds, and an outline
 * star otherwise; reading favIds.value during composition redraws it when the list changes.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.LiveStream

internal class LiveChannelFavIcon(
    private val ch: LiveStream,
    private val favIds: State<List<String>>,
) {
    @Composable operator fun invoke(box: BoxScope, focused: Boolean) {
        T(
            if (ch.id.toString() in favIds.value) "★" else "☆",
            20, C.silver, modifier = Modifier.padding(horizontal = 10.dp)
        )
    }
}

/*
 * Watches horizontal pointer drags and adds up each drag's deltas, then calls setOpen(false) when
 * that drag ends more than 60 pixels leftward.
 */
package com.ixvitix.tv

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class DrawerDetectHorizontalDrag(
    val setOpen: (Boolean) -> Unit,
) : suspend (PointerInputScope) -> Unit {
    // Closes the drawer after a swipe far enough to the left.
    override suspend fun invoke(
        scope: PointerInputScope,
    ) {
        // onDragStart sets this total back to zero, so only the latest drag counts: deltas of -30
        // and -35 give -65, which closes the drawer.
        var dx = 0f
        scope.detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = { if (dx < -60f) setOpen(false) },
            onHorizontalDrag = { _, d -> dx += d },
        )
    }
}

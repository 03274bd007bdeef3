package com.ixvitix.tv

import androidx.compose.foundation.gestures.detectHorizontalDragGestures

private class DrawerDetectHorizontalDrag(
    val setOpen: (kotlin.Boolean) -> kotlin.Unit,
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> kotlin.Unit {
    // Closes the drawer after a swipe far enough to the left.
    override suspend fun invoke(
        scope: androidx.compose.ui.input.pointer.PointerInputScope,
    ) {
        // Local to this call, so each restart of the gesture detector begins at zero.
        var dx = 0f
        // Strict: a net leftward drag of exactly 60 leaves it open.
        scope.detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = { if (dx < -60f) setOpen(false) },
            onHorizontalDrag = { _, d -> dx += d },
        )
    }
}

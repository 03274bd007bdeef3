package com.ixvitix.tv

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

private class DrawerDragReset(
    val dx: Ref.FloatRef,
) : (Offset) -> Unit {
    // A new drag starts with no accumulated distance.
    override fun invoke(
        it: Offset,
    ) {
        // Writes through the shared ref, so every holder sees zero.
        dx.element = 0f
    }
}

package com.ixvitix.tv

private class DrawerDragReset(
    val dx: kotlin.jvm.internal.Ref.FloatRef,
) : kotlin.jvm.functions.Function1<androidx.compose.ui.geometry.Offset, kotlin.Unit> {
    // A new drag starts with no accumulated distance.
    override fun invoke(
        it: androidx.compose.ui.geometry.Offset,
    ) {
        // Writes through the shared ref, so every holder sees zero.
        dx.element = 0f
    }
}

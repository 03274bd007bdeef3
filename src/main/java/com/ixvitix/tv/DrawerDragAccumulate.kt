package com.ixvitix.tv

private class DrawerDragAccumulate(
    val dx: kotlin.jvm.internal.Ref.FloatRef,
) : kotlin.jvm.functions.Function2<androidx.compose.ui.input.pointer.PointerInputChange, kotlin.Float, kotlin.Unit> {
    override fun invoke(
        change: androidx.compose.ui.input.pointer.PointerInputChange,
        d: kotlin.Float,
    ) {
        // d is signed, so dx is net travel: +50 then -20 leaves 30.
        dx.element += d
    }
}

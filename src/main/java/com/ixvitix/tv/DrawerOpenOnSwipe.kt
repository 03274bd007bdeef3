package com.ixvitix.tv

private class DrawerOpenOnSwipe(
    val dx: kotlin.jvm.internal.Ref.FloatRef,
    val setOpen: (kotlin.Boolean) -> kotlin.Unit,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    // Opens the drawer once the drag went far enough to the right.
    override fun invoke() {
        // Strict check: exactly 40 does not open, and leftward drags never do.
        if (dx.element > 40f) setOpen(true)
    }
}

package com.ixvitix.tv

import kotlin.jvm.internal.Ref

private class DrawerOpenOnSwipe(
    val dx: Ref.FloatRef,
    val setOpen: (Boolean) -> Unit,
) : () -> Unit {
    // Opens the drawer once the drag went far enough to the right.
    override fun invoke() {
        // Strict check: exactly 40 does not open, and leftward drags never do.
        if (dx.element > 40f) setOpen(true)
    }
}

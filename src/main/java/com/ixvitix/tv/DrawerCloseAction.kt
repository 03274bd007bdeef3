package com.ixvitix.tv

private class DrawerCloseAction(
    val setOpen: (kotlin.Boolean) -> kotlin.Unit,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Always passes false, even when the drawer is already closed.
        setOpen(false)
    }
}

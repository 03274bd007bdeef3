/*
 * Closes the drawer by calling setOpen(false) every time it is invoked.
 */
package com.ixvitix.tv

private class DrawerCloseAction(
    val setOpen: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        setOpen(false)
    }
}

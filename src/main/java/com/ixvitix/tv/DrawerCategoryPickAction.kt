package com.ixvitix.tv

private class DrawerCategoryPickAction(
    val onPick: (String) -> Unit,
    val cat: DrawerCat,
    val setOpen: (Boolean) -> Unit,
) : () -> Unit {
    // Selects the category and closes the drawer.
    override fun invoke() {
        // onPick runs first; if it throws, the drawer stays open.
        onPick(cat.id)
        setOpen(false)
    }
}

package com.ixvitix.tv

private class DrawerCategoryPickAction(
    val onPick: (kotlin.String) -> kotlin.Unit,
    val cat: DrawerCat,
    val setOpen: (kotlin.Boolean) -> kotlin.Unit,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    // Selects the category and closes the drawer.
    override fun invoke() {
        // onPick runs first; if it throws, the drawer stays open.
        onPick(cat.id)
        setOpen(false)
    }
}

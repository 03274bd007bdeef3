/*
 * Returns the id of a given DrawerCat, typed as Any?.
 */
package com.ixvitix.tv

private object DrawerCategoryId : (DrawerCat) -> Any? {
    override fun invoke(
        c: DrawerCat,
    ): Any? = c.id
}

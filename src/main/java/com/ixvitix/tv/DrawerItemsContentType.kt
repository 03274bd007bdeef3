/*
 * Maps a list index to contentType of that item; indexes outside the list throw.
 */
package com.ixvitix.tv

private class DrawerItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        it: Int,
    ): Any? = contentType(items[it])
}

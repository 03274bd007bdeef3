/*
 * Maps a list index to key of that item; indexes outside the list throw.
 */
package com.ixvitix.tv

private class DrawerItemsKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        it: Int,
    ): Any? = key(items[it])
}

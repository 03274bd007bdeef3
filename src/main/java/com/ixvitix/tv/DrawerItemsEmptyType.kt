package com.ixvitix.tv

/**
 * Ignores its argument and returns null for every item it gets.
 */
private object DrawerItemsEmptyType : (Any?) -> Nothing? {
    override fun invoke(
        it: Any?,
    ): Nothing? = null
}

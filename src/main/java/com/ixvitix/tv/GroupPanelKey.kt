/*
 * Turns an (index, category) key function into an index-only key lookup.
 */
package com.ixvitix.tv

import com.ixvitix.core.Category

class GroupPanelKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

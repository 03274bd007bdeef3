package com.ixvitix.tv

import com.ixvitix.core.Category

class GroupPanelContentType(
    private val items: List<Category>
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index before null is returned.
     */
    override fun invoke(index: Int): Any? {
        // The item is still looked up, but every row shares the same (null) content type
        items[index]
        return null
    }
}

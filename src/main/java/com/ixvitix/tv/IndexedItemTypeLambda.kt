package com.ixvitix.tv

import com.ixvitix.core.LiveStream

/**
 * Item content type for an indexed list: reads the item at the index and gives
 * no type.
 */
class IndexedItemTypeLambda(
    private val items: List<LiveStream>,
) : Function1<Int, Any?> {
    /**
     * All items share the null content type; an out-of-range index still throws.
     */
    override fun invoke(i: Int): Any? { items[i]; return null }
}

package com.ixvitix.tv

import com.ixvitix.core.LiveStream

/**
 * Item key for an indexed list: applies [key] to the index and the item at it.
 */
class IndexedItemKeyLambda(
    private val key: (Int, LiveStream) -> Any,
    private val items: List<LiveStream>,
) : Function1<Int, Any> {
    /**
     * An out-of-range index throws from the list before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

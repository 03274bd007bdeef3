/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package com.ixvitix.tv

class ChannelDrawerKey( private val key: (Int, PlayQueue.Item) -> Any,
                    private val items: List<PlayQueue.Item>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

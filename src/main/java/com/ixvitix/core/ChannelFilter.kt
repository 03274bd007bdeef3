package com.ixvitix.core

/**
 * Drops channels the user has hidden.
 */
object ChannelFilter {

    /**
     * Ids are compared as strings, so hiddenIds must hold id.toString(); an empty set returns the
     * same list.
     */
    fun visible(list: List<LiveStream>, hiddenIds: Set<String>): List<LiveStream> =
        if (hiddenIds.isEmpty()) list else list.filter { "${it.id}" !in hiddenIds }
}

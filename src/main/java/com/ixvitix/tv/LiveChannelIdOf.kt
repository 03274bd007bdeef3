package com.ixvitix.tv

import com.ixvitix.core.LiveStream

// Item key for the channel list: the channel's id.
internal object LiveChannelIdOf : (Int, LiveStream) -> Any {
    /**
     * The list position is ignored; ids must be unique, since Compose rejects duplicate item keys.
     */
    override fun invoke(i: Int, c: LiveStream): Any = c.id
}

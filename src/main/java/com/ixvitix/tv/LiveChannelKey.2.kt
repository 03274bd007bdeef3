package com.ixvitix.tv

import com.ixvitix.core.LiveStream

// Maps a live channel to its "live:<id>" identifier.
internal object LiveChannelKey : Function1<LiveStream, String> {
    /**
     * The id is inserted unchanged, so id 42 yields "live:42".
     */
    override fun invoke(c: LiveStream): String = "live:${c.id}"
}

/*
 * Builds a string key for a live channel by prefixing "live:" to its id.
 */
package com.ixvitix.tv

import com.ixvitix.core.LiveStream

internal object LiveChannelKey : (LiveStream) -> String {
    override fun invoke(ch: LiveStream): String = "live:${ch.id}"
}

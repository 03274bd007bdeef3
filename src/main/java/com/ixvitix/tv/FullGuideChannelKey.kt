/*
 * Lazy-list key function that keys each live stream by its id.
 */
package com.ixvitix.tv

import com.ixvitix.core.LiveStream

object FullGuideChannelKey : (Int, LiveStream) -> Any {
    override fun invoke(index: Int, item: LiveStream): Any = item.id
}

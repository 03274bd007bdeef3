package com.ixvitix.tv

import com.ixvitix.core.EpgEntry

/**
 * A span of a channel's guide row; e is null where the span carries no programme.
 */
data class Seg(val start: Long, val end: Long, val e: EpgEntry?)

package com.ixvitix.tv

import com.ixvitix.core.EpgEntry

/**
 * Private to this file; e is nullable, so a span may carry no entry.
 */
data class Seg(val start: Long, val end: Long, val e: EpgEntry?)

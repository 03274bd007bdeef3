/*
 * Binds index i to a long-press handler and passes i when invoked.
 */
package com.ixvitix.tv

private class PosterLongClick(private val onLong: (Int) -> Unit, private val i: Int) : () -> Unit { override fun invoke() = onLong(i) }

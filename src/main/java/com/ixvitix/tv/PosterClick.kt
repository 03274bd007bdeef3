/*
 * Binds index i to a click handler and passes i when invoked.
 */
package com.ixvitix.tv

private class PosterClick(private val onClick: (Int) -> Unit, private val i: Int) : () -> Unit { override fun invoke() = onClick(i) }

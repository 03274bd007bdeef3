/*
 * Callable that sets the shared open flag to true when invoked.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

private class VodCatsOpen(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        open.value = true
    }
}

/*
 * A callable that clears the shared Sec selection by setting its state to null.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

private class ClearSecSelection(
    private val sec: MutableState<Sec?>,
) : () -> Unit {
    override fun invoke() { sec.value = null }
}

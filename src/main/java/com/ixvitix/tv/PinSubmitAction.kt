/*
 * A callable that runs pinDialogSubmit with the same state that PinDigitInput uses, so a submit
 * control triggers the same check as typing the fourth digit.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class PinSubmitAction(
    private val confirm: Boolean,
    private val onPin: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val v: MutableState<String>,
    private val err: MutableState<String>,
    private val first: MutableState<String>,
) : () -> Unit {
    override fun invoke() = pinDialogSubmit(confirm, onPin, onDismiss, v, err, first)
}

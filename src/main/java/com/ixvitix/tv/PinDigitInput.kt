/*
 * Filters PIN text-field input so that only up to four digits reach v, and submits through
 * pinDialogSubmit as soon as the fourth digit arrives.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class PinDigitInput(
    private val v: MutableState<String>,
    private val confirm: Boolean,
    private val onPin: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val err: MutableState<String>,
    private val first: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Rejected input leaves v as it was, so "12a" or "12345" is ignored, while "" passes and
        // clears the field.
        if (it.length <= 4 && it.all { c -> c.isDigit() }) { v.value = it; if (it.length == 4) pinDialogSubmit(confirm, onPin, onDismiss, v, err, first) }
    }
}

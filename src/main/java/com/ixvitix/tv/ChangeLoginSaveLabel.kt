/*
 * Save button label that shows "Checking…" while a login check runs and "Save" otherwise.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun BoxScope.ChangeLoginSaveLabel(selected: Boolean, busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose whenever the flag changes.
    T(if (busy.value) "Checking…" else "Save", 14, C.silver, modifier = Modifier.padding(10.dp))
}

package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable private fun BoxScope.ChangeLoginSaveLabel(selected: Boolean, busy: MutableState<Boolean>) {
    T(if (busy.value) "Checking…" else "Save", 14, C.Silver, modifier = Modifier.padding(10.dp))
}

/*
 * A composable list item that passes a section's label to T with size 20 and bold set, then adds
 * an 8 dp spacer below it.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SecLabelItem(
    private val s: Sec,
) {
    @Composable operator fun invoke(thisItem: LazyItemScope) {
        T(s.label, 20, bold = true); Spacer(Modifier.height(8.dp))
    }
}

/*
 * Renders a category's name by passing it and 14 to T, padded by 10 dp.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category

@Composable internal fun BoxScope.CatColumnLabel(selected: Boolean, c: Category) {
    T(c.name, 14, modifier = Modifier.padding(10.dp))
}

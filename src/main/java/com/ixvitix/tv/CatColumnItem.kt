/*
 * Draws the category at index as a full-width Tv entry, marked selected when its id equals cat;
 * clicking it passes that id to onSel.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixvitix.core.Category

@Composable internal fun LazyItemScope.CatColumnItem(items: List<Category>, index: Int, cat: String, onSel: (String) -> Unit) {
    val c = items[index]
    Tv(Modifier.fillMaxWidth(), selected = c.id == cat, onClick = CatColumnClick(onSel, c)) { sel -> CatColumnLabel(sel, c) }
}

/*
 * Renders one category row of a lazy guide list; clicking it selects that category by writing the
 * category's id into the shared catState.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category

class FullGuideCategoryItem(
    private val items: List<Category>,
    private val catState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items.
        val category = items[index]
        // Selection compares ids, so the row stays highlighted only while catState holds this
        // category's id.
        Tv(
            modifier = Modifier.fillMaxWidth(),
            selected = category.id == catState.value,
            onClick = { catState.value = category.id }
        ) {
            T(category.name, 14, modifier = Modifier.padding(10.dp))
        }
    }
}

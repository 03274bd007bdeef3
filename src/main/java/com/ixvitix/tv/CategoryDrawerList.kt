/*
 * Fills a lazy list with one row per drawer category: invoked on a LazyListScope, it emits a keyed
 * item for each entry of cats and highlights the one whose id equals selected. On a tap it passes
 * that id to onPick and then closes the drawer through setOpen(false). All state comes from the
 * constructor; the class holds none of its own.
 */
package com.ixvitix.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class CategoryDrawerList(
    private val cats: List<DrawerCat>,
    private val selected: String,
    private val onPick: (String) -> Unit,
    private val setOpen: (Boolean) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by category id, so ids must be unique; a repeated id makes the lazy list
        // fail. Every item gets the same null content type.
        lazyColumn.items(cats.size, { index -> cats[index].id }, { null }) { item ->
                    val cat = cats[item]
                    // If no id equals selected, no row is highlighted.
                    val isSel = cat.id == selected
                    // The outer padding leaves a gap around the rounded highlight and tap area;
                    // the inner padding sits inside both.
                    val itemMod = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 1.dp)
                        .background(
                            if (isSel) C.panel2 else Color.Transparent,
                            RoundedCornerShape(8.dp)
                        )
                        // picks the category and closes the drawer
                        .clickable(onClick = remember(onPick, cat, setOpen) { { onPick(cat.id); setOpen(false) } })
                        .padding(horizontal = 12.dp, vertical = 12.dp)
                    Row(
                        modifier = itemMod,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (isSel) {
                            Box(
                                Modifier
                                    .width(3.dp)
                                    .height(18.dp)
                                    .background(C.silver),
                            )
                        } else {
                            // Matches the bar's 3dp width so names line up on selected and
                            // unselected rows.
                            Spacer(Modifier.width(3.dp))
                        }
                        Spacer(Modifier.width(10.dp))
                        T(
                            cat.name, 15,
                            if (isSel) C.white else C.silver,
                            bold = isSel || cat.section,
                            modifier = Modifier.weight(1f),
                        )
                        // The count is drawn only when it is not null.
                        cat.count?.let { T(it.toString(), 13, C.dim) }
                    }
                }
    }
}

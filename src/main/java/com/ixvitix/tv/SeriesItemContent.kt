/*
 * Draws one series row in a lazy list, showing the name, the plot and the rating. A click puts the
 * series into the shared open state. A long press toggles a favorite built from the series id,
 * name and cover.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvitix.core.Series

@Composable
internal fun LazyItemScope.SeriesItemContent(items: List<Series>, open: MutableState<Series?>, index: Int) {
    val series = items[index]
    // The context is read here during composition because a composition local cannot be read
    // inside the click lambda.
    val ctx = LocalContext.current
    // The scope is remembered with this row's composition, and the long press runs toggleFav in a
    // coroutine launched from it.
    val scope = rememberCoroutineScope()
    Tv(
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            open.value = series
        },
        onLongClick = { scope.launch { toggleFav(ctx, Favorite("series", series.id.toString(), series.name, series.cover)) } },
        content = {
            Column(Modifier.padding(4.dp)) {
                T(series.name, 15)
                // A null plot leaves the line out instead of printing "null".
                if (series.plot != null)
                    T(series.plot, 12, C.dim)
                // The rating line shows only when rating is non-null, with the escaped symbol
                // before it.
                series.rating?.let { T("\u2605 $it", 12, C.silver) }
            }
        }
    )
}

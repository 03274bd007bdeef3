package com.ixvitix.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvitix.core.Series

/**
 * Throws when index is outside items.
 */
@Composable
private fun LazyItemScope.SeriesItemContent(items: List<Series>, open: MutableState<Series?>, index: Int) {
    val series = items[index]
    Tv(
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            open.value = series
        },
        content = {
            Column(Modifier.padding(4.dp)) {
                // Keeps the first four characters of date, so "2019-05-01" shows as "Name (2019)";
                // a shorter date appears whole.
                TvText("${series.name} (${series.date.take(4)})", height = 1.2f)
                // A null genre leaves the line out instead of printing "null".
                if (series.genre != null)
                    TvText("${series.genre}", size = 12.sp, color = Secondary, maxLines = 1)
                TvRating(
                    rating = series.rating,
                    height = 21
                )
            }
        }
    )
}

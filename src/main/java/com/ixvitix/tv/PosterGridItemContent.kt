/*
 * Draws one poster cell of a lazy grid. The poster is looked up by index in items and wrapped in
 * Tv, whose click and long-press callbacks receive that index. A 2:3 box shows the image through
 * Coil, or the logo and name when the URL is blank or loading fails. The failure flag is
 * remembered per image URL, so a new URL gets a fresh attempt. A rating badge and a heart for
 * favourite ids sit in the corners, and the name repeats below.
 */
package com.ixvitix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class PosterGridItemContent(
    val items: List<Poster>,
    val onLong: (Int) -> Unit,
    val onClick: (Int) -> Unit,
    val favIds: List<String>,
) {
    /**
     * Composable operator, so the instance is called as content(scope, index) inside composition;
     * index must lie within items or items[index] throws.
     */
    @Composable

    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val it = items[index]

         // Callbacks get the index rather than the Poster, so the caller must resolve it against
         // the same items list.
         Tv(modifier = Modifier.padding(6.dp), onLongClick = { onLong(index) }, onClick = {onClick(index)}) { _ ->

            Column(modifier = Modifier.padding(4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // The fixed 2:3 ratio keeps each cell the same height whether the image or the
                // fallback is shown.
                Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)).background(C.panel2),
                    contentAlignment = Alignment.TopStart) {

                    // Falls back to the logo and title when there is no image or it fails to load
                    var failed by remember(it.img) { mutableStateOf(it.img.isNullOrBlank()) }

                    if (failed) {
                        Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {

                            Image(painter = painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(48.dp))
                            Spacer(Modifier.height(6.dp))
                            T(it.name, size = 13, color = C.silver, maxLines = 4)
                        }
                    } else {
                        // onError sets failed, which recomposes into the fallback branch for this
                        // URL.
                        AsyncImage(model = it.img, contentDescription = null, modifier = Modifier.fillMaxSize(), onError = { failed = true }, contentScale = ContentScale.Crop)
                    }
                    // The rating is text; the badge shows only if it parses as a number above
                    // zero, so "0" or "n/a" shows nothing.
                    if (it.rating != null && it.rating.toDoubleOrNull() != null && it.rating.toDouble() > 0.0) {
                        val r = it.rating.toDouble()
                        // Ratings above 10 are treated as a 100-point scale
                        val sc = if (r > 10.0) r / 10.0 else r
                        // For example "85" becomes 8.5 and shows "★ 8.5", while "8" shows "★ 8.0";
                        // the format uses the default locale's decimal separator.
                        T(String.format("★ %.1f", sc), size = 11, bold = true, color = Color.Black,
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(C.silver, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    // Membership in the favIds list is a linear scan for each cell drawn.
                    if (it.id in favIds) {
                        T("♥", size = 14, color = C.white, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
                    }
                }
                // The minimum height stops one-line titles from making the cell shorter than
                // two-line ones.
                T(it.name, size = 13, modifier = Modifier.padding(top = 4.dp).heightIn(min = 34.dp), maxLines = 2)
            }
        }
    }

}

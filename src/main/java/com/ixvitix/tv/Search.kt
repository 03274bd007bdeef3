/*
 * Draws a search screen: one query field filters channels, movies and series, then lists the
 * matches in sections. The three lists of (key, item) pairs are loaded once by loadSearchData, and
 * the screen shows Loading until they arrive. Each section keeps the items whose key contains the
 * normalised query. Movies open through FavoriteOpenClick as a "movie" Favorite, and series rows
 * get openSeries. chMenu goes to the channel rows, and while it is set it shows ChannelMenu.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvitix.core.LiveStream
import com.ixvitix.core.Series
import com.ixvitix.core.VodStream

/** One query over channels, movies and series, matched on norm()ed names. */
@Composable
fun SearchScreen(openSeries: MutableState<Series?>) {
    val ctx = LocalContext.current
    // With no signed-in client the screen draws nothing.
    val client = App.inst.client ?: return
    // The query survives configuration changes, but the loaded data does not and is loaded again.
    var q by rememberSaveable { mutableStateOf("") }
    var data by remember { mutableStateOf<Triple<List<Pair<String, LiveStream>>, List<Pair<String, VodStream>>, List<Pair<String, Series>>>?>(null) }
    val chMenu = remember { mutableStateOf<LiveStream?>(null) }
    // The key is Unit, so the load runs once each time this screen enters composition.
    LaunchedEffect(Unit) { data = loadSearchData(client) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text("Search channels, movies and series") }, singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = C.white, unfocusedTextColor = C.white, focusedBorderColor = C.silver))
        // Keys are matched by substring against this normalised form. A query that normalises to
        // empty shows only the field.
        val n = norm(q)
        val d = data
        if (d == null) Loading()
        else if (n.isNotEmpty()) {
            val ch = d.first.filter { it.first.contains(n) }.map { it.second }
            val mv = d.second.filter { it.first.contains(n) }.map { it.second }
            val se = d.third.filter { it.first.contains(n) }.map { it.second }
            // The message and the LazyColumn are both composed; the column just has no items.
            if (ch.isEmpty() && mv.isEmpty() && se.isEmpty()) EmptyState("Nothing found for \u201c$q\u201d")
            LazyColumn {
                if (ch.isNotEmpty()) {
                    item { ChannelsHeader(ch) }
                    items(ch.size) { i -> LiveStreamItemContent(ch, chMenu, ctx, ch, i) }
                }
                if (mv.isNotEmpty()) {
                    item { T("Movies (${mv.size})", 15, C.silver, true, modifier = Modifier.padding(8.dp)) }
                    items(mv.size) { i ->
                        val v = mv[i]
                        // The movie is wrapped as a Favorite with kind "movie" and its id as a
                        // string, so it opens the same way a saved favorite does.
                        Tv(Modifier.fillMaxWidth(), onClick = FavoriteOpenClick(Favorite("movie", v.id.toString(), v.name, v.icon, v.ext), ctx, client, openSeries)) {
                            T(v.name, 15, modifier = Modifier.padding(4.dp))
                        }
                    }
                }
                if (se.isNotEmpty()) {
                    item { T("Series (${se.size})", 15, C.silver, true, modifier = Modifier.padding(8.dp)) }
                    items(se.size) { i -> SeriesItemContent(se, openSeries, i) }
                }
            }
        }
    }
    // This sits outside the Column, so the menu does not scroll with the results.
    chMenu.value?.let { ChannelMenu(it, onDismiss = { chMenu.value = null }) }
}

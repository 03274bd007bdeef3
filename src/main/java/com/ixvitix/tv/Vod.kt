/*
 * Browses movies and series by category. VodBrowser takes a suspend loader that returns categories
 * and items, and it reloads whenever the kind changes. It keeps only the items of the selected
 * category and hands them to a content slot, placing the category picker beside them on TV and in
 * VodCatsPhone otherwise. Movies and SeriesScreen supply the loader, the category getter and the
 * rows. While openSeries holds a series, SeriesScreen shows SeriesDetail instead, and back clears
 * it.
 */
package com.ixvitix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category
import com.ixvitix.core.Placements
import com.ixvitix.core.Series
import com.ixvitix.core.SeriesInfo
import com.ixvitix.core.VodStream

/** A VOD kind's visible categories beside (TV) or above (phone drawer) the category's items. */
@Composable
private fun <T> VodBrowser(kind: String, load: suspend () -> Pair<List<Category>, List<T>>, catOf: (T) -> String?,
                           content: @Composable (List<T>) -> Unit) {
    var data by remember { mutableStateOf<Pair<List<Category>, List<T>>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Any exception sets err, and err then takes precedence over data on every later pass.
    LaunchedEffect(kind) { try { data = load() } catch (e: Exception) { err = e.message ?: e.toString() } }
    if (err != null) { Loading("Error: $err"); return }
    val (cats, items) = data ?: run { Loading(); return }
    val visible = App.inst.visibleCats(cats, kind)
    // The first visible category is selected at first, and the choice is saved separately for each
    // kind. If no category is visible, cat is null and only items with a null category are shown.
    var cat by rememberSaveable(kind) { mutableStateOf(visible.firstOrNull()?.id) }
    val shown = items.filter { catOf(it) == cat }
    val body: @Composable () -> Unit = {
        if (shown.isEmpty()) EmptyState("Nothing in this category") else content(shown)
    }
    // The TV column lists only the visible categories, while VodCatsPhone gets the full list
    // together with kind.
    if (App.inst.isTv()) Row(Modifier.fillMaxSize()) { CatColumn(visible, cat) { cat = it }; Box(Modifier.weight(1f)) { body() } }
    else VodCatsPhone(cats, cat, kind, shown.size, { cat = it }) { body() }
}

/** Movies: a poster grid; a click plays, a long press toggles My list. */
@Composable
fun Movies(openSeries: MutableState<Series?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = App.inst.client ?: return
    // Starts empty until the database flow emits the saved movie ids.
    val favIds by App.inst.db.fav().ids("movie").collectAsState(initial = emptyList())
    VodBrowser<VodStream>("movie", { client.vodCategories() to client.vodStreams() }, { it.categoryId }) { shown ->
        Column(Modifier.fillMaxSize()) {
            // posters lines up index for index with shown, so grid index j finds its movie as
            // shown[j].
            val posters = shown.map { Poster(it.id.toString(), it.name, it.icon, it.rating) }
            LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.weight(1f)) {
                items(posters.size) { i ->
                    PosterGridItemContent(posters, VodFavoriteToggle(scope, shown, ctx), { j ->
                        val v = shown[j]
                        // FavoriteOpenClick returns a click handler, and the trailing () runs it
                        // at once.
                        FavoriteOpenClick(Favorite("movie", v.id.toString(), v.name, v.icon, v.ext), ctx, client, openSeries)()
                    }, favIds)(this, i)
                }
            }
            AdBanner(Placements.VOD)
        }
    }
}

/** Series: the category's series, or the open series with its episodes. */
@Composable
fun SeriesScreen(openSeries: MutableState<Series?>) {
    val client = App.inst.client ?: return
    // Returns early so the category browser is not composed while a series is open.
    openSeries.value?.let { SeriesDetail(it) { openSeries.value = null }; return }
    VodBrowser<Series>("series", { client.seriesCategories() to client.series() }, { it.categoryId }) { shown ->
        LazyColumn(Modifier.fillMaxSize()) { items(shown.size) { i -> SeriesItemContent(shown, openSeries, i) } }
    }
}

/**
 * Loads one series' episodes and shows season tabs with that season's episodes; a tap plays. The
 * loaded info is remembered per series.id.
 */
@Composable
private fun SeriesDetail(series: Series, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val client = App.inst.client ?: return
    var info by remember(series.id) { mutableStateOf<SeriesInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(series.id) { try { info = client.seriesInfo(series.id) } catch (e: Exception) { err = e.message ?: e.toString() } }
    BackHandler(onBack = onBack)
    if (err != null) { Loading("Error: $err"); return }
    val si = info ?: run { Loading(); return }
    // Seasons appear in the order they first occur in the episode list, and the first one is
    // selected to start.
    val seasons = si.episodes.map { it.season }.distinct()
    var season by remember(series.id) { mutableStateOf(seasons.firstOrNull()) }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // An empty name in the loaded info falls back to the name from the list.
        T(si.name.ifEmpty { series.name }, 22, bold = true)
        (si.plot ?: series.plot)?.let { T(it, 13, C.dim, maxLines = 3) }
        LazyRow { items(seasons.size) { i -> Tv(selected = seasons[i] == season, onClick = { season = seasons[i] }) {
            T("Season ${seasons[i]}", 14, modifier = Modifier.padding(10.dp)) } } }
        val eps = si.episodes.filter { it.season == season }
        LazyColumn {
            items(eps.size) { i ->
                val e = eps[i]
                // The tapped episode's index in si.episodes is the start position, so playback can
                // continue through later episodes and seasons. Titles look like "Name S1 E2 The
                // Crane".
                Tv(Modifier.fillMaxWidth(), onClick = {
                    // The episode plays with the rest of the series queued after it.
                    val all = si.episodes
                    play(ctx, all.map { PlayQueue.Item("${si.name.ifEmpty { series.name }} S${it.season} E${it.num} ${it.title}".trim(),
                        client.episodeUrl(it.id, it.ext), si.cover ?: series.cover, null, false, vodId = it.id, ext = it.ext) }, all.indexOf(e))
                }) { T("${e.num}. ${e.title}", 15, modifier = Modifier.padding(12.dp)) }
            }
        }
    }
}

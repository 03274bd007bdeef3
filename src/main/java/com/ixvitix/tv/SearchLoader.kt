package com.ixvitix.tv

import com.ixvitix.core.LiveStream
import com.ixvitix.core.Series
import com.ixvitix.core.VodStream
import com.ixvitix.core.XtreamClient

// Loads the global-search corpus one list after another: categories (hidden-filtered)
// and items, returning (normalisedName, item) pairs per kind. Failed requests count as empty.
internal suspend fun loadSearchData(c: XtreamClient):
        Triple<List<Pair<String, LiveStream>>, List<Pair<String, VodStream>>, List<Pair<String, Series>>> {
    val app = App.inst
    // Cached live categories and streams are reused when present; only a missing cache triggers a
    // request. VOD and series lists are fetched on every call.
    val liveCats = app.liveCats ?: runCatching { c.liveCategories() }.getOrElse { emptyList() }
    val liveAll = app.liveAll ?: runCatching { c.liveStreams() }.getOrElse { emptyList() }
    val vodCats = runCatching { c.vodCategories() }.getOrElse { emptyList() }
    val sCats = runCatching { c.seriesCategories() }.getOrElse { emptyList() }
    val lc = app.visibleCats(liveCats, "live").map { it.id }.toSet()
    val vc = app.visibleCats(vodCats, "movie").map { it.id }.toSet()
    val sc = app.visibleCats(sCats, "series").map { it.id }.toSet()
    // Streams with no category are always kept; streams whose category is not in the visible set
    // are dropped.
    val live = liveAll.filter { it.categoryId == null || it.categoryId in lc }.map { norm(it.name) to it }
    // The VOD list is fetched only after all three category lists, so a failure here empties
    // movies alone.
    val vodAll = runCatching { c.vodStreams() }.getOrElse { emptyList() }
    val vod = vodAll.filter { it.categoryId == null || it.categoryId in vc }.map { norm(it.name) to it }
    val sAll = runCatching { c.series() }.getOrElse { emptyList() }
    val series = sAll.filter { it.categoryId == null || it.categoryId in sc }.map { norm(it.name) to it }
    return Triple(live, vod, series)
}

/** The one normalisation of names and queries: lower case, accents and punctuation dropped, spaces collapsed. */
internal fun norm(s: String): String =
    java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

package com.ixvitix.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvitix.core.Category
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.GuideDay
import com.ixvitix.core.LiveStream
import com.ixvitix.core.Placements

/** Live TV: the groups (a column on TV, the slide-out drawer on a phone) and the group's channels as a list or a guide grid. */
@Composable
fun LiveTv() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = App.inst.client ?: return
    val prefs = App.inst.prefs
    var cats by remember { mutableStateOf(App.inst.liveCats) }
    var all by remember { mutableStateOf(App.inst.liveAll) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { App.inst.loadLive(client); cats = App.inst.liveCats; all = App.inst.liveAll } catch (e: Exception) { err = e.message ?: e.toString() }
    }
    val favIds = App.inst.db.fav().ids("live").collectAsState(initial = emptyList())
    val cat = rememberSaveable { mutableStateOf<String?>(if (prefs.favStartGroup) "__fav" else "__all") }
    val guide = rememberSaveable { mutableStateOf(false) }
    val sortTick = remember { mutableStateOf(0) }
    val menuFor = remember { mutableStateOf<LiveStream?>(null) }
    val sel = remember { mutableStateOf<LiveStream?>(null) }
    val schedule = remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    if (err != null) { Loading("Error: $err"); return }
    val list = all ?: run { Loading(); return }
    val allCats = App.inst.visibleCats(cats ?: emptyList(), "live")
    val groups = liveGroups(allCats)
    val c = cat.value ?: "__all"
    // menuFor is a key so that a channel hidden from its menu leaves the list when the menu closes.
    val chans = remember(c, list, favIds.value, allCats, menuFor.value, sortTick.value) { channelsOf(c, list, favIds.value, allCats) }
    val title = groups.firstOrNull { it.id == c }?.name ?: "Live TV"

    val channels: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                if (chans.isEmpty()) EmptyState(if (c == "__fav") "No favorites yet \u2014 long-press a channel to add" else "No channels in this group")
                else if (guide.value) {
                    val now = System.currentTimeMillis() / 1000
                    val ws = now - now % 1800
                    val grid = EpgGridItem(chans, 180.dp, { i -> LiveChannelPlay(chans[i], ctx, chans, i)() }, LiveMenuSelect(menuFor),
                        DP_PER_MIN, ws, GuideDay.window(0, now).second, schedule)
                    LazyColumn(Modifier.fillMaxSize()) { items(chans.size) { i -> grid.invoke(this, i) } }
                } else LazyColumn(Modifier.fillMaxSize(), content = LiveChannelItems(chans, menuFor, sel, ctx, scope, favIds))
            }
            AdBanner(Placements.LIVE)
        }
    }
    if (App.inst.isTv()) Row(Modifier.fillMaxSize()) {
        CatColumn(groups, c) { cat.value = it }
        Column(Modifier.weight(1f)) {
            key(sortTick.value) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(title, 19, bold = true, modifier = Modifier.weight(1f))
                    LiveCatTopBarContent(cat, guide, sortTick)(this)
                }
            }
            channels()
        }
    } else {
        var open by remember { mutableStateOf(false) }
        CategoryDrawerHost(open, { open = it }, groups.map { DrawerCat(it.id, it.name) }, c, { cat.value = it }) {
            Column(Modifier.fillMaxSize()) {
                key(sortTick.value) { CatTopBar(title, { open = true }) { LiveCatTopBarContent(cat, guide, sortTick)(this) } }
                channels()
            }
        }
    }
    menuFor.value?.let { ChannelMenu(it, onDismiss = { menuFor.value = null }) }
}

/** The TV column of groups. */
@Composable
fun CatColumn(cats: List<Category>, cat: String?, onSel: (String) -> Unit) {
    LazyColumn(Modifier.width(220.dp).fillMaxHeight().padding(6.dp)) {
        items(cats.size, contentType = CatColumnContentType(CatColumnNoKey, cats)) { i -> CatColumnItem(cats, i, cat ?: "", onSel) }
    }
}

package com.ixvitix.tv

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ixvitix.core.AccountInfo
import com.ixvitix.core.Series
import com.ixvitix.core.UserOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The app's screens, as the shell lists them. */
enum class Section(val label: String) {
    HOME("Home"), LIVE("Live TV"), GUIDE("TV Guide"), MOVIES("Movies"), SERIES("Series"), SEARCH("Search"),
    RECORDINGS("Recordings"), SETTINGS("Settings")
}

/** The compose host of MainActivity: the sign-in form until there is a client, then the app. */
@Composable
fun RemoteActivity() {
    MaterialTheme(colorScheme = getMrScheme()) {
        var signedIn by remember { mutableStateOf(App.inst.client != null) }
        Box(Modifier.fillMaxSize().background(C.bg)) {
            if (!signedIn) LoginScreen { signedIn = true }
            else Shell(onLogout = {
                App.inst.prefs.logout(); App.inst.client = null; App.inst.liveAll = null; App.inst.liveCats = null
                App.inst.parentalUnlocked = false; App.inst.settingsUnlocked = false
                signedIn = false
            })
        }
    }
}

@Composable
private fun LoginScreen(onOk: () -> Unit) {
    val scope = rememberCoroutineScope()
    val u = remember { mutableStateOf("") }
    val p = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = C.white, unfocusedTextColor = C.white, focusedBorderColor = C.silver)
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        GorillaMark(72)
        T("Sign in to MR TV", 22, bold = true, modifier = Modifier.padding(12.dp))
        OutlinedTextField(u.value, { u.value = it.trim() }, label = { Text("Username") }, singleLine = true, colors = colors)
        OutlinedTextField(p.value, { p.value = it.trim() }, label = { Text("Password") }, singleLine = true, colors = colors,
            visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(12.dp))
        Tv(onClick = {
            // An empty field sends nothing.
            if (!busy.value && u.value.isNotEmpty() && p.value.isNotEmpty()) {
                busy.value = true; err.value = ""
                scope.launch { loginSubmit(onOk, u, p, err, busy) }
            }
        }) { T(if (busy.value) "Signing in…" else "Sign in", 16, modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)) }
        if (err.value.isNotEmpty()) T(err.value, 14, Color(0xFFFF6B6B), maxLines = 3, modifier = Modifier.padding(12.dp))
    }
}

@Composable
private fun Shell(onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = App.inst.prefs
    var section by rememberSaveable { mutableStateOf(if (prefs.startScreen == 1) Section.GUIDE else Section.HOME) }
    val openSeries = remember { mutableStateOf<Series?>(null) }
    val acct = remember { mutableStateOf<AccountInfo?>(null) }
    var lastBack by remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        // The channels load first, so a channel asked for by a reminder or by the start screen plays in its list.
        val client = App.inst.client ?: return@LaunchedEffect
        // The start choice as it stood when the shell opened, not as changed while the channels load.
        val lastOnStart = prefs.lastOnStart
        runCatching { App.inst.loadLive(client) }
        val watch = MainIntent.consume()
        if (watch != null) (ctx as? MainActivity)?.watch(watch)
        else if (lastOnStart && !App.inst.startedLast) { App.inst.startedLast = true; (ctx as? MainActivity)?.watch(prefs.lastChannel) }
        fetchAccountInfo(prefs, acct)
    }
    // A series opened from Home or Search shows in Series. Leaving Series closes it, so opening the same series again
    // changes the state and shows it once more.
    LaunchedEffect(openSeries.value) { if (openSeries.value != null) section = Section.SERIES }
    LaunchedEffect(section) { if (section != Section.SERIES) openSeries.value = null }
    BackHandler {
        val now = System.currentTimeMillis()
        if (prefs.confirmExit && now - lastBack > 2000) {
            lastBack = now; Toast.makeText(ctx, "Press Back again to exit", Toast.LENGTH_SHORT).show()
        } else (ctx as? Activity)?.finish()
    }
    StatusPoller()
    val nav: @Composable () -> Unit = {
        Section.values().forEach { s ->
            Tv(selected = s == section, onClick = { section = s }) { T(s.label, 15, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) }
        }
    }
    val body: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize()) {
            StatusBanner()
            Box(Modifier.weight(1f)) {
                when (section) {
                    Section.HOME -> Home(openSeries)
                    Section.LIVE -> LiveTv()
                    Section.GUIDE -> FullGuide()
                    Section.MOVIES -> Movies(openSeries)
                    Section.SERIES -> SeriesScreen(openSeries)
                    Section.SEARCH -> SearchScreen(openSeries)
                    Section.RECORDINGS -> RecordingsScreen()
                    Section.SETTINGS -> SettingsScreen(onLogout)
                }
            }
        }
    }
    if (App.inst.isTv()) Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(180.dp).fillMaxHeight().background(C.panel).padding(vertical = 12.dp)) { GorillaMark(48, Modifier.padding(12.dp)); nav() }
        Box(Modifier.weight(1f)) { body() }
    } else Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(C.panel).horizontalScroll(rememberScrollState())) { nav() }
        Box(Modifier.weight(1f)) { body() }
    }
    acct.value?.let { ExpiryNudge(it) }
}

/** Home: continue watching, Favorites and My list. */
@Composable
private fun Home(openSeries: MutableState<Series?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = App.inst.client ?: return
    val prefs = App.inst.prefs
    val resume = remember { mutableStateOf(Resume.all()) }
    val life = LocalLifecycleOwner.current
    // Positions change while the player is open, so the row is read again each time Home resumes.
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) resume.value = Resume.all() }
        life.lifecycle.addObserver(obs)
        ContinueRowDisposer(life, obs)
    }
    val favs by App.inst.db.fav().all().collectAsState(initial = emptyList())
    val live = UserOrder.apply(favs.filter { it.type == "live" }, prefs.favOrder) { it.type + ":" + it.itemId }
    val mine = UserOrder.apply(favs.filter { it.type != "live" }, prefs.myOrder) { it.type + ":" + it.itemId }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        if (resume.value.isNotEmpty()) {
            item { T("Continue watching", 18, bold = true, modifier = Modifier.padding(8.dp)) }
            item {
                LazyRow {
                    items(resume.value, key = ContinueRowUrl) { r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Tv(Modifier.width(220.dp), onClick = { play(ctx, listOf(PlayQueue.Item(r.title, r.url, r.icon, null, false)), 0) }) {
                                Column(Modifier.padding(10.dp)) {
                                    T(r.title, 14, maxLines = 2)
                                    T("${r.posMs / 60_000} min" + if (r.durMs > 0) " of ${r.durMs / 60_000}" else "", 12, C.dim)
                                }
                            }
                            Tv(onClick = ContinueRowRemoveClick(r, resume)) { T("\u2715", 14, C.silver, modifier = Modifier.padding(8.dp)) }
                        }
                    }
                }
            }
        }
        item { T("Favorites", 18, bold = true, modifier = Modifier.padding(8.dp)) }
        item {
            if (live.isEmpty()) T("No favorites yet \u2014 long-press a channel to add.", 13, C.dim, modifier = Modifier.padding(8.dp))
            LazyRow {
                items(live, key = { it.itemId }) { f ->
                    Tv(Modifier.width(200.dp), onClick = {
                        val chans = App.inst.liveAll?.let { all -> live.mapNotNull { l -> all.firstOrNull { it.id.toString() == l.itemId } } }.orEmpty()
                        val i = chans.indexOfFirst { it.id.toString() == f.itemId }
                        if (i >= 0) { prefs.lastChannel = chans[i].id; play(ctx, liveItems(chans), i) }
                    }) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Logo(f.icon, Modifier.width(56.dp).height(36.dp), f.name); T(f.name, 14, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
        item { T("My list", 18, bold = true, modifier = Modifier.padding(8.dp)) }
        item {
            if (mine.isEmpty()) T("My list is empty \u2014 long-press a movie or show to add.", 13, C.dim, modifier = Modifier.padding(8.dp))
            val posters = mine.map { Poster(it.type + ":" + it.itemId, it.name, it.icon, null) }
            LazyHorizontalGrid(GridCells.Fixed(1), Modifier.height(if (mine.isEmpty()) 0.dp else 250.dp)) {
                items(posters.size) { i ->
                    PosterGridItemContent(posters, { scope.launch { toggleFav(ctx, mine[it]) } },
                        { FavoriteOpenClick(mine[it], ctx, client, openSeries)() }, emptyList())(this, i)
                }
            }
        }
    }
}

/** Once a day, when the account ends within a week. */
@Composable
private fun ExpiryNudge(acct: AccountInfo) {
    val ctx = LocalContext.current
    val prefs = App.inst.prefs
    val exp = acct.expDate?.takeIf { it > 0 } ?: return
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    var show by remember { mutableStateOf(exp * 1000 - System.currentTimeMillis() < 7 * 86_400_000L && prefs.nudgeDay != today) }
    if (!show) return
    LaunchedEffect(Unit) { prefs.nudgeDay = today }
    val showUrl = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val url = "https://streambox.example"
    AlertDialog(
        onDismissRequest = { show = false }, containerColor = C.panel2,
        title = { T("Your subscription ends on ${java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(Date(exp * 1000))}", 18, bold = true, maxLines = 2) },
        text = { T(if (showUrl.value) "Renew at $url" else "Renew now to keep watching.", 14, C.silver, maxLines = 3) },
        confirmButton = {
            Row {
                Tv(Modifier.focusRequester(focus), onClick = ExpiryDialogOpenUrl(this, { show = false }, ctx, url, showUrl)) {
                    T("Renew", 15, modifier = Modifier.padding(12.dp))
                }
                Tv(onClick = { show = false }) { T("Later", 15, C.silver, modifier = Modifier.padding(12.dp)) }
            }
        },
    )
    LaunchedEffect(Unit) { requestExpiryFocus(focus) }
}

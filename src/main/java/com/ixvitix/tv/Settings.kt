/*
 * Compose settings UI for the TV app: a 4-digit PIN dialog with an optional confirm step, the
 * Settings screen with its section list and modal flows, group hide/reorder tabs, backup and
 * restore through a fixed file, and favorites reordering. Everything reads and writes the shared
 * `App.inst.prefs` and the `settingsUnlocked` and `parentalUnlocked` flags on `App.inst`. The
 * screen picks a modal by the string in `flow` and, after each change to prefs, bumps `listsKey`,
 * which keys the section list so it is rebuilt. `ManageGroups` and `ManageOrdered` work the same
 * way: each edit saves to prefs or a callback, then forces a fresh pass, either with `tick` or
 * with `changed()`.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvitix.core.Category
import com.ixvitix.core.UserOrder
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun PinDialog(title: String, confirm: Boolean, onDismiss: () -> Unit, onPin: (String) -> Unit) {
    // `value` holds the typed text, `err` the message shown under the field, and `first` the first
    // entry during a confirm pass; an empty string means none for each.
    val value = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val first = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Keyed on `first`, this runs on the first show and again after the first entry is stored and
    // the field is cleared, so focus returns to the field; `runCatching` drops the exception
    // `requestFocus` throws if the requester isn't attached yet.
    LaunchedEffect(first.value) { runCatching { focus.requestFocus() } }

    // Once a first entry is held in confirm mode, the title changes to ask for the PIN again.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = C.panel2,
        title = { T((if (confirm && first.value.isNotEmpty()) "Enter the PIN again to confirm" else title), 18, bold = true) },
        text = {
            Column {
                OutlinedTextField(
                    value = value.value,
                    onValueChange = PinDigitInput(value, confirm, onPin, onDismiss, err, first),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.focusRequester(focus),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = C.white, unfocusedTextColor = C.white,
                        focusedBorderColor = C.silver
                    )
                )
                // The error line takes up space only while `err` is non-empty.
                err.value.takeIf { it.isNotEmpty() }?.let { T(it, 13, Color(0xFFFF6B6B)) }
            }
        },
        confirmButton = { Tv(onClick = PinSubmitAction(confirm, onPin, onDismiss, value, err, first)) { Text("OK", color = C.white) } },
        dismissButton = { Tv(onClick = onDismiss) { Text("Cancel", color = C.white) } }
    )
}

/** The PIN dialog's submit, shared by its digit input and its OK button; "" in [err] and [first] means none. */
internal fun pinDialogSubmit(confirm: Boolean, onPin: (String) -> Unit, onDismiss: () -> Unit, v: MutableState<String>,
                             err: MutableState<String>, first: MutableState<String>) {
        // Only the length is checked here, so a 3-digit entry sets the error and leaves the field
        // as typed.
        if (v.value.length != 4) { err.value = "PIN must be 4 digits"; return }
        // Without confirm mode a single 4-character entry is handed over and the dialog closes.
        if (!confirm) { onPin(v.value); onDismiss(); return }
        // In confirm mode the first entry is stashed and the field cleared; the second must equal
        // it. For example, "1234" then "1243" clears both, so the user starts again from the first
        // prompt.
        if (first.value.isEmpty()) { first.value = v.value; v.value = ""; err.value = "" }
        else if (first.value == v.value) { onPin(v.value); onDismiss() }
        else { first.value = ""; v.value = ""; err.value = "PINs didn't match. Try again." }
}

/** The Settings screen: section list on the left, the selected section slides in on the right. */
@Composable
fun SettingsScreen(onLogout: () -> Unit) {
    // `prefs` is read directly from the app object, not through Compose state, so changes to it
    // only show after something else triggers recomposition.
    val prefs = App.inst.prefs
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Ask for the PIN first when it protects Settings and they haven't been unlocked yet.
    var gate by remember { mutableStateOf(prefs.pinForSettings && prefs.pin != null && !App.inst.settingsUnlocked) }
    // While the gate is open, the PIN dialog is drawn on top of the locked placeholder.
    if (gate) {
        // Dismissing only closes the dialog; the screen stays locked and falls through to the
        // unlock button below.
        PinDialog("Enter PIN to open Settings", false, onDismiss = { gate = false },
            onPin = { if (it == prefs.pin) { App.inst.settingsUnlocked = true; gate = false } else Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show() })
        // A correct PIN sets `settingsUnlocked` before `gate` is cleared, so on the next pass
        // neither check returns and the screen renders normally.
        if (prefs.pinForSettings && !App.inst.settingsUnlocked) { Loading("Settings are protected by PIN"); return }
    }
    // If the gate was dismissed while still locked, only a button is shown, and it reopens the
    // gate.
    if (prefs.pinForSettings && prefs.pin != null && !App.inst.settingsUnlocked) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Tv(onClick = { gate = true }) { Text("Unlock Settings with PIN", color = C.white) }
        }
        return
    }

    // `open` is the selected section, where null means none. All three states are kept as
    // `MutableState` objects so they can be handed to `SettingsListContent` and `restoreBackup`,
    // which write them from outside this function.
    val openState = remember { mutableStateOf<Sec?>(null) }
    var open by openState
    val listsKeyState = remember { mutableStateOf(0) }
    var listsKey by listsKeyState
    val flowState = remember { mutableStateOf<String?>(null) }
    var flow by flowState   // "set" | "change" | "remove" | "unlock" | "verify-change" | "login" | "signout"
    // The system picker returns a null uri when the user backs out, and that case is ignored;
    // otherwise the save runs in the screen's coroutine scope.
    val createDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) scope.launch { saveBackup(ctx, uri) } }
    // The restore is given `listsKeyState`, the counter that keys the section list at the `key`
    // call below.
    val openDoc = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) scope.launch { restoreBackup(ctx, uri, listsKeyState) } }

    Row(Modifier.fillMaxSize()) {
        // Left: section list
        Column(Modifier.width(280.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp)) {
            T("Settings", 22, bold = true)
            Spacer(Modifier.height(10.dp))
            // Each `Sec` value gets one entry, marked selected when it is the open section.
            Sec.values().forEach { sec ->
                Tv(modifier = Modifier.fillMaxWidth(), selected = open == sec, onClick = { open = sec }) {
                    T(sec.label, 16, modifier = Modifier.padding(12.dp))
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // The panel enters and leaves by its own full width from the right edge, since each
            // slide lambda returns `it`.
            androidx.compose.animation.AnimatedVisibility(
                visible = open != null, modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally { it }, exit = slideOutHorizontally { it }
            ) {
                // While a section is shown, Back closes it instead of leaving Settings.
                BackHandler { open = null }
                // A change to either `listsKey` or `open` throws away the list's remembered state
                // and builds it again, so it rereads prefs after a PIN change, a restore or a
                // section switch.
                key(listsKey, open) {
                    LazyColumn(Modifier.width(460.dp).fillMaxHeight().background(C.panel).padding(16.dp),
                        content = SettingsListContent(openState, listsKeyState, prefs, ctx, scope, createDoc, openDoc, flowState))
                }
            }
            if (open == null) {
                T("Select a section", 14, C.dim, modifier = Modifier.align(Alignment.Center))
            }
        }
    }

    // Modal flows; a dialog only clears the flow it was opened for.
    flow?.let { m ->
        when (m) {
            "set", "change" -> PinDialog(if (flow == "set") "Choose a 4-digit PIN" else "Enter a new 4-digit PIN", confirm = true,
                onDismiss = { if (flow == m) flow = null },
                onPin = { prefs.pin = it; Toast.makeText(ctx, "PIN saved", Toast.LENGTH_SHORT).show(); flow = null; listsKey++ })
            "verify-change" -> PinDialog("Enter current PIN", false, onDismiss = { if (flow == m) flow = null },
                onPin = { if (it == prefs.pin) flow = "change" else { Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show(); flow = null } })
            "remove" -> PinDialog("Enter PIN to remove it", false, onDismiss = { if (flow == m) flow = null },
                onPin = { if (it == prefs.pin) { prefs.pin = null; prefs.pinForSettings = false; App.inst.parentalUnlocked = false }
                          else Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show(); flow = null; listsKey++ })
            "unlock" -> PinDialog("Enter PIN", false, onDismiss = { if (flow == m) flow = null },
                onPin = { if (it == prefs.pin) { App.inst.parentalUnlocked = true } else Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show(); flow = null; listsKey++ })
            "login" -> ChangeLoginDialog("Change login", onDone = { flow = null; listsKey++ })
            "signout" -> ItemMenu("Sign out of MR TV? Your favorites and settings stay on this device.",
                listOf("Sign out" to { flow = null; onLogout() }, "Cancel" to { flow = null }), onDismiss = { flow = null })
            else -> {}
        }
    }
}

/** Per-type tabs to hide/show and reorder groups. */
@Composable
internal fun ManageGroups() {
    // With no client, nothing is drawn at all.
    val client = App.inst.client ?: return
    val prefs = App.inst.prefs
    var kind by remember { mutableStateOf("live") }
    // Because this is keyed on `kind`, switching tabs resets it to null, so "Loading…" shows until
    // the new load finishes.
    var cats by remember(kind) { mutableStateOf<List<Category>?>(null) }
    var tick by remember { mutableStateOf(0) }
    // Live groups reuse `App.inst.liveCats` when it is cached. "movie" loads VOD groups, and any
    // other kind loads series groups; a failed load gives an empty list.
    LaunchedEffect(kind) {
        cats = runCatching { when (kind) { "live" -> App.inst.liveCats ?: client.liveCategories(); "movie" -> client.vodCategories(); else -> client.seriesCategories() } }.getOrElse { emptyList() }
    }
    Column {
        Row {
            listOf("live" to "TV", "movie" to "Movies", "series" to "Shows").forEach { (k, label) ->
                Tv(modifier = Modifier.padding(end = 6.dp), selected = kind == k, onClick = { kind = k }) {
                    T(label, 15, modifier = Modifier.padding(10.dp)) }
            }
        }
        // Hidden groups are included so they can be switched back on; while `cats` is null, only
        // the loading text is drawn.
        val list = cats?.let { App.inst.visibleCats(it, kind, includeHidden = true) } ?: run { T("Loading…", 13, C.dim); return@Column }
        // `tick` is bumped after every edit to prefs, and keying on it rebuilds the rows so they
        // reread `prefs.hidden`.
        key(tick) {
            Row {
                // Hidden entries are stored as "kind:id", for example "movie:12". Only entries
                // with this tab's prefix are removed, so the other tabs keep theirs.
                Tv(onClick = { prefs.hidden = prefs.hidden.filterNot { it.startsWith("$kind:") }.toSet(); tick++ }) { Text("Show all in this list", color = C.silver, fontSize = 13.sp) }
                // Every group listed in this tab is added as hidden; entries already present stay
                // single because `hidden` is a set.
                Tv(onClick = { prefs.hidden = prefs.hidden + list.map { "$kind:${it.id}" }; tick++ }) { Text("Hide all in this list", color = C.silver, fontSize = 13.sp) }
            }
            list.forEach { c ->
                val key = "$kind:${c.id}"; val on = prefs.hidden.contains(key).not()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A tap flips this one group: it adds the key when the group is shown and
                    // removes it when hidden.
                    Tv(modifier = Modifier.weight(1f), onClick = {
                        prefs.hidden = if (on) prefs.hidden + key else prefs.hidden - key; tick++ }) {
                        Row(Modifier.fillMaxWidth().padding(10.dp)) { T(c.name, 14, modifier = Modifier.weight(1f))
                            T(if (on) "Shown" else "Hidden", 14, if (on) C.silver else C.dim) }
                    }
                    // The move works on the ids in their displayed order, and the whole result is
                    // saved as this kind's group order.
                    val all: List<String> = list.map { it.id }
                    Tv(onClick = { prefs.setGroupOrder(kind, UserOrder.move(all, c.id, -1)); tick++ }) { Text("\u25B2", color = C.silver, fontSize = 16.sp) }
                    Tv(onClick = { prefs.setGroupOrder(kind, UserOrder.move(all, c.id, 1)); tick++ }) { Text("\u25BC", color = C.silver, fontSize = 16.sp) }
                }
            }
        }
    }
}

/** Backup to / restore from the app's own files folder. */
private fun backupFile(ctx: Context) =
    File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "mrtv-backup.json")
/**
 * The backup goes to the app's external files folder, or to internal storage when
 * `getExternalFilesDir` returns null. The name is fixed, so each backup replaces the last one.
 */
internal suspend fun backupToAppFolder(ctx: Context) {
    val f = backupFile(ctx)
    runCatching { f.writeText(Backup.export()) }
        .onSuccess { Toast.makeText(ctx, "Backup saved to ${f.path}", Toast.LENGTH_LONG).show() }
        .onFailure { Toast.makeText(ctx, "Backup failed", Toast.LENGTH_LONG).show() }
}
/**
 * Any failure, whether the file is missing, unreadable or rejected by `Backup.import`, gives the
 * same "No backup found" message. On success the message shows the count that `import` returns.
 */
internal suspend fun restoreFromAppFolder(ctx: Context) {
    val f = backupFile(ctx)
    runCatching { Backup.import(f.readText()) }
        .onSuccess { Toast.makeText(ctx, "Restored ($it saved items)", Toast.LENGTH_LONG).show() }
        .onFailure { Toast.makeText(ctx, "No backup found at ${f.path}", Toast.LENGTH_LONG).show() }
}

/** Favorites of one type (null = everything but live channels) with move up/down and remove. */
@Composable
internal fun ManageOrdered(type: String?, order: List<String>, setOrder: (List<String>) -> Unit, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Favorites of this type, in the user's saved order.
    val allFavs by App.inst.db.fav().all().collectAsState(initial = emptyList())
    // With a null type, every favorite except live ones is kept; otherwise the type must match
    // exactly. Order keys are "type:itemId", for example "movie:7".
    val favs: List<Favorite> = UserOrder.apply(allFavs.filter { (type == null && it.type != "live") || it.type == type }, order) { it.type + ":" + it.itemId }
    if (favs.isEmpty()) {
        // The live wording is used only when the type is "live"; the null type and every other
        // type get the "My list" message.
        T(if (type == "live") "No favorites yet \u2014 long-press a channel to add." else "My list is empty \u2014 long-press a movie or show to add.", 13, C.dim, maxLines = 2, modifier = Modifier.padding(12.dp))
        return
    }
    // These keys follow the displayed order, so each move saves an order that covers every
    // favorite shown.
    val ids = favs.map { it.type + ":" + it.itemId }
    favs.forEach { f ->
        val key = f.type + ":" + f.itemId
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T(f.name, 14, modifier = Modifier.weight(1f).padding(start = 12.dp))
            // The new order goes to `setOrder` first, and `changed()` then lets the caller refresh
            // the list.
            Tv(onClick = { val n = UserOrder.move(ids, key, -1); setOrder(n); changed() }) { Text("\u25B2", color = C.silver, fontSize = 16.sp) }
            Tv(onClick = { val n = UserOrder.move(ids, key, 1); setOrder(n); changed() }) { Text("\u25BC", color = C.silver, fontSize = 16.sp) }
            // Removal runs in this screen's coroutine scope; the row disappears when the database
            // flow emits the list without it.
            Tv(onClick = { scope.launch { removeItem(f, ctx) } }) { Text("\u2715", color = C.silver, fontSize = 14.sp) }
        }
    }
}

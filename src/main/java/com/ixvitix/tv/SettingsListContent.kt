/*
 * Builds the Settings panel's list content. It reads the chosen section, falling back to general
 * when none is chosen, and adds a header item and then one item holding that section's rows. Most
 * rows go through a shared option lambda. After a row's action runs, that lambda bumps the tick
 * state so the panel reads its values again. Small private wrappers hand the current LazyItemScope
 * to each section's builder. The playback and remote sections are defined here; each click moves
 * an integer pref to its next choice with a modulo, or flips a Boolean pref.
 */
package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A function from LazyListScope to Unit, so an instance can be passed directly as lazy list
 * content. It holds the shared section, tick and PIN states, the prefs, the coroutine scope and
 * both file-picker launchers.
 */
internal class SettingsListContent(
    private val secState: MutableState<Sec?>,
    private val tick: MutableState<Int>,
    private val prefs: Prefs,
    private val context: Context,
    private val scope: CoroutineScope,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pinMode: MutableState<String?>,
) : (LazyListScope) -> Unit {
    /**
     * Runs each time the list content is built, so secState.value is read again on every rebuild.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        val sec = secState.value ?: Sec.GENERAL
        lazyColumn.item { settingsHeader(sec) }

        // The option lambda has the same shape as Opt. remember keyed on f keeps the same wrapped
        // click for as long as the same f instance is passed.
        val option: @Composable (String, String, () -> Unit) -> Unit = { l, v, f ->
            val click = remember(f) { optionClick(f, tick) }
            Tv(
                modifier = Modifier.fillMaxWidth(),
                onClick = click,
                content = optionContent(l, v)
            )
        }

        // Covers every Sec value, and each branch adds exactly one lazy item, so the list holds
        // two items in total: the header and the section.
        when (sec) {
            Sec.GENERAL -> lazyColumn.item { generalSettings(option, prefs, context) }
            Sec.APPEARANCE -> lazyColumn.item { appearanceSettings(option, prefs) }
            Sec.GUIDE -> lazyColumn.item { guideSettings(option, prefs, scope, context, tick) }
            Sec.FAVORITES -> lazyColumn.item { favoritesSettings(option, prefs, tick) }
            Sec.MYLIST -> lazyColumn.item { myListSettings(prefs, option, tick, scope, context) }
            Sec.CHANNELS -> lazyColumn.item { channelsSettings(option, prefs, context) }
            Sec.PLAYBACK -> lazyColumn.item { playbackSettings(option, prefs) }
            Sec.REMOTE -> lazyColumn.item { remoteSettings(option, prefs) }
            Sec.RECORDINGS -> lazyColumn.item { recordingsSettings(option, prefs, context) }
            Sec.BACKUP -> lazyColumn.item {
                backupSettings(option, saveLauncher, scope, context, openLauncher)
            }
            Sec.PARENTAL -> lazyColumn.item { parentalSettings(option, prefs, pinMode) }
            Sec.ACCOUNT -> lazyColumn.item { accountSettings(prefs, option, pinMode) }
            Sec.ABOUT -> lazyColumn.item { aboutSettings() }
        }
    }
}

/**
 * Passed by reference to some section builders so they show Boolean prefs with the same On/Off
 * labels.
 */
fun onOff(on: Boolean) = if (on) "On" else "Off"

/** The Settings sections, in the order of the section list. */
enum class Sec(val label: String) {
    GENERAL("General"), APPEARANCE("Appearance"), GUIDE("TV Guide"), FAVORITES("Favorites"), MYLIST("My list"),
    CHANNELS("Channels"), PLAYBACK("Playback"), REMOTE("Remote control"), RECORDINGS("Recordings"),
    BACKUP("Backup & restore"), PARENTAL("Parental control"), ACCOUNT("Account"), ABOUT("About")
}

/** A row's click: runs [f], then bumps [tick] so the panel reads its values again. */
internal fun optionClick(f: () -> Unit, tick: MutableState<Int>): () -> Unit = { f(); tick.value++ }

/** A row: the setting's name, and its current value on the right. */
internal fun optionContent(label: String, value: String): @Composable BoxScope.(Boolean) -> Unit = {
    Row(Modifier.fillMaxWidth().padding(12.dp)) {
        // weight(1f) gives the label all the width the value does not need, which pushes the value
        // to the row's right edge.
        T(label, 15, modifier = Modifier.weight(1f))
        T(value, 15, C.silver)
    }
}

/**
 * Uses the same row look as option, but onClick is passed on unwrapped, so clicking it does not
 * bump tick.
 */
@Composable
fun SettingsRow(title: String, value: String, onClick: () -> Unit) =
    Tv(Modifier.fillMaxWidth(), onClick = onClick, content = optionContent(title, value))

/**
 * Matches the option lambda's shape: label, shown value and click action.
 */
private typealias Opt = @Composable (String, String, () -> Unit) -> Unit

/**
 * Some wrappers call a builder with this scope and others call its content(this), so the when in
 * invoke can treat every section the same way.
 */
@Composable internal fun LazyItemScope.settingsHeader(sec: Sec) = SecLabelItem(sec)(this)
@Composable private fun LazyItemScope.generalSettings(opt: Opt, prefs: Prefs, ctx: Context) = GeneralSettingsItems(opt, prefs, ctx)
@Composable private fun LazyItemScope.appearanceSettings(opt: Opt, prefs: Prefs) = DisplayItems(opt, prefs, ::onOff)(this)
@Composable private fun LazyItemScope.guideSettings(opt: Opt, prefs: Prefs, scope: CoroutineScope, ctx: Context, tick: MutableState<Int>) =
    GuideItems(opt, prefs, scope, ctx, tick, ::onOff)(this)
@Composable private fun LazyItemScope.favoritesSettings(opt: Opt, prefs: Prefs, tick: MutableState<Int>) = FavoritesItem(opt, prefs, tick).content(this)
@Composable private fun LazyItemScope.myListSettings(prefs: Prefs, opt: Opt, tick: MutableState<Int>, scope: CoroutineScope, ctx: Context) =
    MyListItem(prefs, opt, tick, scope, ctx).content(this)
@Composable private fun LazyItemScope.channelsSettings(opt: Opt, prefs: Prefs, ctx: Context) = ChannelSettingsItem(opt, prefs, ctx).content(this)
@Composable private fun LazyItemScope.recordingsSettings(opt: Opt, prefs: Prefs, ctx: Context) = SettingsOptions(opt, prefs, ctx)(this)
@Composable private fun LazyItemScope.parentalSettings(opt: Opt, prefs: Prefs, pinMode: MutableState<String?>) = PinSettingsItem(opt, prefs, pinMode)(this)
@Composable private fun LazyItemScope.accountSettings(prefs: Prefs, opt: Opt, pinMode: MutableState<String?>) = AccountSettingsItem(prefs, opt, pinMode)
@Composable private fun LazyItemScope.aboutSettings() = ComposableSingletonsSettings.aboutContent(this)

/**
 * The picker rows come first, then two rows for the app folder.
 */
@Composable
private fun LazyItemScope.backupSettings(opt: Opt, saveLauncher: ManagedActivityResultLauncher<String, Uri?>, scope: CoroutineScope,
                                         ctx: Context, openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    BackupRestoreItem(opt, saveLauncher, scope, ctx, openLauncher)(this)
    // The work runs in a coroutine on scope, so the click handler returns at once; these rows
    // refresh nothing through tick.
    SettingsRow("Back up now", "Save to app folder") { scope.launch { backupToAppFolder(ctx) } }
    SettingsRow("Restore from app folder", "Load last saved backup") { scope.launch { restoreFromAppFolder(ctx) } }
}

/** The player settings that Prefs holds. */
@Composable
private fun playbackSettings(opt: Opt, prefs: Prefs) {
    // The buffer cycles through 0, 1 and 2. coerceIn only limits the index used for the label: a
    // stored 5 shows "Large", and a click then stores (5+1)%3 = 0, which is "Small".
    opt("Buffer", listOf("Small", "Normal", "Large")[prefs.buffer.coerceIn(0, 2)]) { prefs.buffer = (prefs.buffer + 1) % 3 }
    opt("Reconnect on stream errors", onOff(prefs.autoReconnect)) { prefs.autoReconnect = !prefs.autoReconnect }
    opt("Live streams as HLS", onOff(prefs.useHls)) { prefs.useHls = !prefs.useHls }
    opt("Subtitles", onOff(prefs.captionsOn)) { prefs.captionsOn = !prefs.captionsOn }
    opt("Picture", listOf("Fit", "Fill", "Zoom")[prefs.aspect.coerceIn(0, 2)]) { prefs.aspect = (prefs.aspect + 1) % 3 }
    // Moves to the next delay in the list: 10 is at index 3, and (3+1)%4 = 0 gives 2. A value not
    // in the list has index -1, so the next value is also 2.
    opt("Programme info shows for", "${prefs.infoDelay} s") { prefs.infoDelay = listOf(2, 4, 6, 10).let { it[(it.indexOf(prefs.infoDelay) + 1) % it.size] } }
    opt("Play in an external app", onOff(prefs.externalPlayer)) { prefs.externalPlayer = !prefs.externalPlayer }
}

/** How the remote drives the player. */
@Composable
private fun remoteSettings(opt: Opt, prefs: Prefs) {
    // The OK and hold-OK rows share these labels, and their stored indexes are cycled modulo 3 to
    // match.
    val actions = listOf("Channel list", "Groups", "Programme info")
    opt("Channel up/down", if (prefs.zapInvert) "Inverted" else "Normal") { prefs.zapInvert = !prefs.zapInvert }
    opt("OK button", actions[prefs.okAction.coerceIn(0, 2)]) { prefs.okAction = (prefs.okAction + 1) % 3 }
    opt("Hold OK", actions[prefs.longOkAction.coerceIn(0, 2)]) { prefs.longOkAction = (prefs.longOkAction + 1) % 3 }
    // Any stored value other than 1 shows "Channel number". The modulo brings it back into range,
    // for example 2 becomes (2+1)%2 = 1.
    opt("Typed numbers pick", if (prefs.numberMode == 1) "List position" else "Channel number") { prefs.numberMode = (prefs.numberMode + 1) % 2 }
}

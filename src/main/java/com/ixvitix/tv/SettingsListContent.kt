package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the settings list for the selected section. It is used wherever a LazyListScope builder
 * lambda is expected.
 */
private class SettingsListContent(
    private val secState: MutableState<Sec?>,
    private val tick: MutableState<Int>,
    private val prefs: Prefs,
    private val context: Context,
    private val scope: CoroutineScope,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pinMode: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // When no section has been picked yet, General is shown.
        val sec = secState.value ?: Sec.GENERAL
        // The header always comes first. The chosen section follows as a single item.
        lazyColumn.item { settingsHeader(sec) }

        // Row builder shared by every section. It takes a label, a value text and the action to
        // run on click.
        val option: @Composable (String, String, () -> Unit) -> Unit = { l, v, f ->
            val click = remember(f) { optionClick(f, tick) }
            Tv(
                modifier = Modifier.fillMaxWidth(),
                onClick = click,
                content = optionContent(l, v)
            )
        }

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

    companion object {
        private fun onOff(on: Boolean) = if (on) "On" else "Off"
    }
}

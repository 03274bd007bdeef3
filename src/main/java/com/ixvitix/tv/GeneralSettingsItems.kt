/*
 * Emits the general settings rows through the caller's opt renderer, each paired with a click
 * action that changes prefs. Labels index fixed lists after coerceIn, so a stored value out of
 * range shows the nearest label instead of throwing. The resume row reads startScreen, so it and
 * the start screen row move together.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GeneralSettingsItems(opt: @Composable (title: String, value: String, onClick: () -> Unit) -> Unit, prefs: Prefs, context: Context) {
                opt("Start screen", listOf("Last channel", "TV Guide", "Home")[prefs.startScreen.coerceIn(0, 2)], CycleStartScreen(prefs))
                opt("Resume last channel on launch", onOff(prefs.startScreen == 0), ToggleResumeLastChannel(prefs))
                opt("App language", listOf("System default", "English")[prefs.language.coerceIn(0, 1)], ChangeAppLanguage(prefs, this, context))
                opt("Auto start on boot", onOff(prefs.autoBoot), ToggleAutoBoot(prefs))
                opt("Confirm exit (press Back twice)", onOff(prefs.confirmExit), ToggleConfirmExit(prefs))
                opt("Layout", listOf("Auto", "TV", "Phone")[prefs.layout.coerceIn(0, 2)], CycleLayout(prefs, context))
}

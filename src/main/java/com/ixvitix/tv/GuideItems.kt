/*
 * Builds a lazy-list block of programme guide settings, shown through opt and changing prefs on
 * click. A manual update clears EpgCache, refills it in scope, then bumps tick so code reading
 * that state sees a new value. A status line from prefs.epgStatus sits between the cache actions
 * and the layout options.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun GuideItems(
    opt: @Composable (String, String, () -> Unit) -> Unit,
    prefs: Prefs,
    scope: CoroutineScope,
    ctx: Context,
    tick: MutableState<Int>,
    onOff: (Boolean) -> String
): @Composable LazyItemScope.() -> Unit = {
    val steps = listOf(Pair(180, "3 hours"), Pair(360, "6 hours"), Pair(720, "12 hours"), Pair(1440, "24 hours"))
    opt("Update guide every", steps.firstOrNull { it.first == prefs.epgRefreshMin }?.second ?: "12 hours") {
        // An unknown interval starts over at the first entry
        val index = steps.indexOfFirst { it.first == prefs.epgRefreshMin } + 1
        // For example, 360 is at index 1, so the next value is 720. After 1440 the index becomes 4
        // and wraps to 180.
        prefs.epgRefreshMin = steps[index % steps.size].first
    }
    opt("Update guide when the app starts", onOff(prefs.epgOnLaunch)) {
        prefs.epgOnLaunch = !prefs.epgOnLaunch
    }
    opt("Update guide now", "") {
        EpgCache.clearAll()
        scope.launch {
            EpgCache.ensureFull()
            // The increment runs only after ensureFull completes, so readers of tick change once
            // the guide is loaded.
            tick.value = tick.value + 1
        }
        Toast.makeText(ctx, "Updating guide\u2026", Toast.LENGTH_SHORT).show()
    }
    opt("Clear guide data", "") {
        EpgCache.clearAll()
    }
    T(prefs.epgStatus, 12, C.dim, modifier = Modifier.padding(12.dp))
    opt("Past days in guide", prefs.pastDays.toString()) {
        // Steps through 0 to 7, then returns to 0.
        prefs.pastDays = (prefs.pastDays + 1) % 8
    }
    opt("Future days in guide", prefs.futureDays.toString()) {
        // Steps through 1 to 7, since 7 % 7 + 1 gives 1, so zero future days never comes up.
        prefs.futureDays = prefs.futureDays % 7 + 1
    }
    opt("Guide row height", listOf("Compact", "Normal", "Large")[prefs.rowHeight.coerceIn(0, 2)]) {
        prefs.rowHeight = (prefs.rowHeight + 1) % 3
    }
    opt("Show programme progress", onOff(prefs.showProgress)) {
        prefs.showProgress = !prefs.showProgress
    }
    opt("Show catch-up icons", onOff(prefs.showCatchup)) {
        prefs.showCatchup = !prefs.showCatchup
    }
    opt("Live preview in guide", onOff(prefs.preview)) {
        prefs.preview = !prefs.preview
    }
}

/*
 * Builds a lazy-list block of display settings. Each row goes through opt as a label, the current
 * value text and a click action that changes prefs. Choice settings step through fixed values and
 * boolean settings flip.
 */
package com.ixvitix.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun DisplayItems(
    opt: @Composable (String, String, () -> Unit) -> Unit,
    prefs: Prefs,
    onOff: (Boolean) -> String
): @Composable LazyItemScope.() -> Unit = {
    opt("Theme", listOf("Black", "Graphite", "Slate")[prefs.shade.coerceIn(0, 2)]) {
        // The value wraps from 2 back to 0, so Black, Graphite and Slate repeat in order. The
        // label lookup clamps any stored value outside 0..2.
        prefs.shade = (prefs.shade + 1) % 3
    }
    opt("Text size", if (prefs.textLarge) "Large" else "Normal") {
        prefs.textLarge = !prefs.textLarge
    }
    opt("Channel list style", if (prefs.listCompact) "Compact" else "Comfortable") {
        prefs.listCompact = !prefs.listCompact
    }
    opt("Show channel logos", onOff(prefs.showLogos)) {
        prefs.showLogos = !prefs.showLogos
    }
    opt("Show channel numbers", onOff(prefs.showNumbers)) {
        prefs.showNumbers = !prefs.showNumbers
    }
    opt("Show channel names", onOff(prefs.showNames)) {
        prefs.showNames = !prefs.showNames
    }
    opt("Clock in fullscreen", onOff(prefs.showClock)) {
        prefs.showClock = !prefs.showClock
    }
}

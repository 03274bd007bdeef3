package com.ixvitix.tv

/** Start screen cycle: Last channel → TV Guide → Home. */
internal class CycleStartScreen(private val prefs: Prefs) : () -> Unit {
    /**
     * Wraps after Home: 0 → 1 → 2 → 0.
     */
    override fun invoke() { prefs.startScreen = (prefs.startScreen + 1) % 3 }
}

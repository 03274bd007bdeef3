/*
 * Click action that inverts prefs.showClock each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleShowClock(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.showClock = !prefs.showClock }
}

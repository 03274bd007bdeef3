/*
 * Click action that inverts prefs.showNames each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleShowNames(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.showNames = !prefs.showNames }
}

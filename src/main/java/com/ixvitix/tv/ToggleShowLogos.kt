/*
 * Click action that inverts prefs.showLogos each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleShowLogos(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.showLogos = !prefs.showLogos }
}

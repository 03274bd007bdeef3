/*
 * Click action that inverts the stored autoBoot flag on each call.
 */
package com.ixvitix.tv

internal class ToggleAutoBoot(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.autoBoot = !prefs.autoBoot }
}

/*
 * Click action that inverts prefs.listCompact each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleListCompact(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.listCompact = !prefs.listCompact }
}

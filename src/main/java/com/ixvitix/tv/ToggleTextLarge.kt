/*
 * Click action that inverts prefs.textLarge each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleTextLarge(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.textLarge = !prefs.textLarge }
}

/*
 * Click action that inverts prefs.showNumbers each time it is invoked.
 */
package com.ixvitix.tv

internal class ToggleShowNumbers(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.showNumbers = !prefs.showNumbers }
}

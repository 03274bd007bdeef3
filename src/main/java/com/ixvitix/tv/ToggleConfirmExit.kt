/*
 * Click action that inverts the stored confirmExit flag on each call.
 */
package com.ixvitix.tv

internal class ToggleConfirmExit(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.confirmExit = !prefs.confirmExit }
}

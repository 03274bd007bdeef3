/*
 * Advances prefs.shade through 0, 1, 2, then wraps to 0.
 */
package com.ixvitix.tv

internal class CycleShade(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.shade = (prefs.shade + 1) % 3 }
}

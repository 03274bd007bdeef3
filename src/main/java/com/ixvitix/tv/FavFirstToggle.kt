/*
 * A callable that flips the favFirst preference each time it is invoked.
 */
package com.ixvitix.tv

internal class FavFirstToggle(private val prefs: Prefs) : () -> Unit {
    override fun invoke() {
        prefs.favFirst = prefs.favFirst.not()
    }
}

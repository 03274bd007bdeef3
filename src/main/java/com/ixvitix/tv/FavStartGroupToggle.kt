/*
 * A callable that flips the favStartGroup preference on each call.
 */
package com.ixvitix.tv

internal class FavStartGroupToggle(private val prefs: Prefs) : () -> Unit {
    override fun invoke() {
        prefs.favStartGroup = prefs.favStartGroup.not()
    }
}

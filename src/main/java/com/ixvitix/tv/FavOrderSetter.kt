/*
 * A callable that stores the given list as prefs.favOrder, replacing the earlier value.
 */
package com.ixvitix.tv

internal class FavOrderSetter(private val prefs: Prefs) : (List<String>) -> Unit {
    override fun invoke(value: List<String>) {
        prefs.favOrder = value
    }
}

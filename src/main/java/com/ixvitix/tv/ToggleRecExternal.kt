/*
 * Flips the recExternal preference between external and internal recording storage.
 */
package com.ixvitix.tv

internal class ToggleRecExternal(private val p: Prefs) : () -> Unit {
                override fun invoke() { p.recExternal = !p.recExternal }
            }

/*
 * Sets startScreen to 0 (Last channel), or from 0 to 2 (Home).
 */
package com.ixvitix.tv

internal class ToggleResumeLastChannel(private val prefs: Prefs) : () -> Unit {
    override fun invoke() { prefs.startScreen = if (prefs.startScreen == 0) 2 else 0 }
}

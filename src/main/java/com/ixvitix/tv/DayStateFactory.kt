/*
 * Creates day-selection state starting at 0, a fresh instance per call.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DayStateFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}

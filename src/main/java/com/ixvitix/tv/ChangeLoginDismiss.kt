/*
 * Dismiss handler that calls onDone only while busy is false.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class ChangeLoginDismiss(private val onDone: () -> Unit, private val busy: MutableState<Boolean>) : () -> Unit { override fun invoke() { if (!busy.value) onDone() } }

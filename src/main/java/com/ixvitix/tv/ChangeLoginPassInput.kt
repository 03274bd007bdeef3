/*
 * Stores the typed password into p with surrounding whitespace trimmed.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class ChangeLoginPassInput(private val p: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { p.value = it.trim() } }

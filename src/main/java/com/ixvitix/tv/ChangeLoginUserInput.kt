/*
 * Stores the typed username into u with surrounding whitespace trimmed.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class ChangeLoginUserInput(private val u: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { u.value = it.trim() } }

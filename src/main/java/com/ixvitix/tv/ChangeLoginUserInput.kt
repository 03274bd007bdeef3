package com.ixvitix.tv

import androidx.compose.runtime.MutableState

private class ChangeLoginUserInput(private val u: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { u.value = it.trim() } }

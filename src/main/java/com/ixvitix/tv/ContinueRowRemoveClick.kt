/*
 * Removes one resume entry by its url, then reloads the shown list from Resume.all.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

internal class ContinueRowRemoveClick(private val r: Resume.Entry, private val list: MutableState<List<Resume.Entry>>) : () -> Unit { override fun invoke() { Resume.remove(r.url); list.value = Resume.all() } }

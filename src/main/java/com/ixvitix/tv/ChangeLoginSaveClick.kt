/*
 * Save handler that ignores clicks while busy or while either field is empty; otherwise it clears
 * err, sets busy and runs changeLoginSave in scope.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangeLoginSaveClick(private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val u: MutableState<String>, private val p: MutableState<String>, private val err: MutableState<String?>, private val ctx: Context, private val onDone: () -> Unit) : () -> Unit {
    /**
     * Setting busy before launching blocks a second check until changeLoginSave resets the flag.
     */
    override fun invoke() { if (!busy.value && u.value.isNotEmpty() && p.value.isNotEmpty()) { busy.value = true; err.value = null; scope.launch { changeLoginSave(ctx, onDone, u, p, err, busy) } } }
}

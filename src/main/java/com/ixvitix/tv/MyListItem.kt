package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MyListItem(
    private val prefs: Prefs,
    private val opt: @Composable (String, String, () -> Unit) -> Unit,
    private val tick: MutableState<Int>,
    private val scope: CoroutineScope,
    private val ctx: Context
) {

    val content: @Composable LazyItemScope.() -> Unit = {
        ManageOrdered(null, prefs.myOrder, { prefs.myOrder = it }) { tick.value++ }
        opt("Clear My list", "") {
            // My list is every favourite but the live channels. The toast and tick bump run only
            // after the removals return; if one throws, neither happens.
            scope.launch {
                App.inst.db.fav().run { snapshot().filter { it.type != "live" }.forEach { remove(it.type, it.itemId) } }
                Toast.makeText(ctx, "My list cleared", Toast.LENGTH_SHORT).show()
                // Bumping tick lets readers of it refresh once the list is cleared.
                tick.value++
            }
        }
    }
}

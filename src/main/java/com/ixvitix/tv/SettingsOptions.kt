/*
 * Composes the reminder and recording settings rows. Each opt call gets a title, the current value
 * as text and a callable that changes one Prefs field. The callables write to p directly, and the
 * shown values are read from p each time this recomposes.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsOptions(
            private val opt: @Composable (String, String, () -> Unit) -> Unit,
            private val p: Prefs,
            private val ctx: Context,
        ) {
            @Composable operator fun invoke(thisItem: LazyItemScope) {
                // A lead of 0 shows "At start"; any other value, such as 5, shows "5 min before".
                opt("Remind me", if (p.reminderLead == 0) "At start" else "${p.reminderLead} min before", ReminderLeadCycle(p))
                opt("Recording storage", if (p.recExternal) "External / SD (if available)" else "Internal", ToggleRecExternal(p))
                // Shows the recording directory path from RecordService.dir below the storage row,
                // wrapped to at most two lines.
                T(RecordService.dir(ctx).path, size = 12, color = C.dim, maxLines = 2, modifier = Modifier.padding(horizontal = 12.dp))
                // Both padding rows share this list, so early and late padding cycle over the same
                // values.
                val pads = listOf(0, 2, 5, 10)
                opt("Start recording early", "${p.recPadBefore} min", RecPadBeforeCycle(p, pads))
                opt("End recording late", "${p.recPadAfter} min", RecPadAfterCycle(p, pads))
            }
        }

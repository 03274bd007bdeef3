package com.ixvitix.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// PinSettingsItem — the PIN controls:
//   • "Set PIN"/"Change PIN".
//   • When a PIN exists: "Adult content" toggle (Showing/Hidden),
//     "Require PIN to change settings" on/off, and "Remove PIN".
// Each is an opt row; entry flows are started by switching pinMode.
class PinSettingsItem(

    private val opt: @Composable (String, String, () -> Unit) -> Unit,
    private val prefs: Prefs,
    private val pinMode: MutableState<String?>
) {

    /** Build the PIN rows. */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        T(
            "Adult groups are hidden until the PIN is entered.",
            13,
            C.dim,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        opt(
            if (prefs.pin == null) "Set PIN" else "Change PIN",
            if (prefs.pin == null) "Not set" else "••••"
        ) { pinMode.value = if (prefs.pin == null) "set" else "verify-change" }

      // Adult, settings-lock and remove rows exist only while a PIN is set.
      if (prefs.pin != null) {
            val lbl = if (App.inst.parentalUnlocked) "Showing" else "Hidden"
            // The remembered lambda reads parentalUnlocked at click time, so caching it cannot act
            // on a stale state. Hiding needs no PIN; showing goes through the "unlock" flow.
            opt("Adult content", lbl, remember {
                {
                    if (App.inst.parentalUnlocked) {
                        App.inst.parentalUnlocked = false
                        App.inst.liveCats = App.inst.liveCats // re-trigger group render
                    } else {
                        pinMode.value = "unlock"
                    }
                }
            })
            opt(
                "Require PIN to change settings",
                onOff(prefs.pinForSettings)
            ) {
                // Turning the requirement on also marks settings unlocked, so this session is not
                // locked out at once.
                prefs.pinForSettings = !prefs.pinForSettings
                App.inst.settingsUnlocked = true
            }
            opt("Remove PIN", "", remember { { pinMode.value = "remove" } })

      }
    }
}

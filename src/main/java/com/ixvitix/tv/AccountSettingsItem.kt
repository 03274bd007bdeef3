/*
 * Builds the account block of a settings list: who is signed in, an expiry and connection summary
 * loaded in the background, and the Change login and Sign out rows. The lookup starts once through
 * LaunchedEffect and is handed the accInfo state. Until that state turns non-null only a
 * placeholder line shows. After that the item recomposes into the full summary.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvitix.core.AccountInfo

/** Account: expiry/connection summary + Change login/Sign out. */
@Composable
internal fun LazyItemScope.AccountSettingsItem(prefs: Prefs, opt: @Composable (title: String, value: String, onClick: () -> Unit) -> Unit, pinMode: MutableState<String?>) {
                T("Signed in as ${prefs.user}", 15, modifier = Modifier.padding(12.dp))
                // Account details are loaded once; null while the lookup is still running.
                val accInfo = remember { mutableStateOf<AccountInfo?>(null) }
                // The Unit key starts the lookup once each time the item enters composition, not
                // on every recomposition.
                LaunchedEffect(Unit) {
                    fetchAccountInfo(prefs, accInfo)
                }
                val ai = accInfo.value
                val expText = if (ai == null) "Checking account…" else {
                    // expDate counts seconds, hence the ×1000 for Date; null, zero or negative
                    // shows Never.
                    val exp = ai.expDate?.takeIf { it > 0 }
                        ?.let { java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(java.util.Date(it * 1000)) }
                    "Expires: ${exp ?: "Never"}"
                }
                T(expText, 15, C.silver, modifier = Modifier.padding(horizontal = 12.dp))
                // These lines appear only after the lookup returns; a null maxConnections prints a
                // dash.
                if (ai != null) {
                    T("Connections allowed: ${ai.maxConnections ?: "—"}", 15, C.silver, modifier = Modifier.padding(horizontal = 12.dp))
                    T("Status: ${ai.status}", 13, C.dim, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                }
                opt("Change login", "", LoginAction(pinMode))
                opt("Sign out", "", SignOutAction(pinMode))
}

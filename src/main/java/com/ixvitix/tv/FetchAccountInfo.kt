package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.AccountInfo

suspend fun fetchAccountInfo(prefs: Prefs, acct: MutableState<AccountInfo?>) {
    // Any failure, including a null client, gives null, which clears acct.
    val a = runCatching { App.inst.client!!.authenticate() }.getOrNull()
    if (a != null) {
        // Store the server timezone and the connection cap from the account info.
        prefs.serverTz = a.serverTimezone
        prefs.maxConn = a.maxConnections ?: 0
    }
    acct.value = a
}

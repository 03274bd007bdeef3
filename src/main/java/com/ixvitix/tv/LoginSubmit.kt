/*
 * Authenticates the typed credentials, then saves the server timezone, connection limit (null as
 * 0) and credentials to prefs and installs the client before calling onOk.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.Credentials
import com.ixvitix.core.XtreamClient

internal suspend fun loginSubmit(
    onOk: () -> Unit,
    u: MutableState<String>,
    p: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val client = XtreamClient("http://line.example", Credentials(u.value, p.value))
    // Any failure puts its message, or a fallback, in err, and busy is cleared either way.
    try {
        val info = client.authenticate()
        App.inst.prefs.serverTz = info.serverTimezone
        App.inst.prefs.maxConn = info.maxConnections ?: 0
        App.inst.prefs.user = u.value; App.inst.prefs.pass = p.value
        App.inst.client = client
        onOk()
    } catch (e: Exception) { err.value = e.message ?: "Could not connect" }
    finally { busy.value = false }
}

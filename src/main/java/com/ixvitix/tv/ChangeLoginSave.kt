/*
 * Authenticates a new XtreamClient built from the typed credentials. Only on success does it store
 * the server timezone, the connection limit, the credentials and the client in App.inst, then call
 * onDone. Any exception leaves the stored settings unchanged and fills err.
 */
package com.ixvitix.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ixvitix.core.Credentials
import com.ixvitix.core.XtreamClient

internal suspend fun changeLoginSave(ctx: Context, onDone: () -> Unit, u: MutableState<String>, p: MutableState<String>, err: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val client = XtreamClient("http://line.tvservice.example", Credentials(u.value, p.value))
        val info = client.authenticate()
        App.inst.prefs.serverTz = info.serverTimezone
        // A missing connection limit is stored as 0.
        App.inst.prefs.maxConn = info.maxConnections ?: 0
        App.inst.prefs.user = u.value; App.inst.prefs.pass = p.value; App.inst.client = client
        Toast.makeText(ctx, "Login updated", Toast.LENGTH_SHORT).show(); onDone()
    } catch (e: Exception) {
        err.value = (e.message ?: "Could not connect") + " — your current login was kept."
    } finally { busy.value = false }
}

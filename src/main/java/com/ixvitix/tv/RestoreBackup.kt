package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

// Import settings from a picked backup. After restoring we bump the tick so the visible
// settings rebuild.
internal suspend fun restoreBackup(context: Context, uri: Uri, tick: MutableState<Int>) {
    // A null stream, a read error or an import error all end up in the failure message.
    val n = runCatching {
        val text = context.contentResolver.openInputStream(uri)!!
            .use { it.readBytes().decodeToString() }
        Backup.`import`(text)
    }.fold(
        onSuccess = { "Restored ($it saved items)" },
        onFailure = { "Restore failed: ${it.message}" }
    )
    Toast.makeText(context, n, Toast.LENGTH_LONG).show()
    // Also bumped after a failure.
    tick.value += 1
}

package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import android.widget.Toast

internal suspend fun saveBackup(context: Context, uri: Uri) {
    // Any failure (export or writing the file) ends up as a failed Result.
    val ok = runCatching {
        val text = Backup.export()
        context.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
    }.isSuccess
    // Only success or failure is reported. The exception's message is dropped.
    Toast.makeText(
        context,
        if (ok) "Backup saved" else "Backup failed",
        Toast.LENGTH_SHORT
    ).show()
}

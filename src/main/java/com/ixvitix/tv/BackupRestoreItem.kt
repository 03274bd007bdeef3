package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// BackupRestoreItem — description + one "Back up to a file" + one "Restore from a
// file" row. If the system file picker can't be launched for a restore, it falls
// back to restoring from the app's own folder.
class BackupRestoreItem(
    private val opt: @Composable (String, String, () -> Unit) -> Unit,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val openLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {

    /** Build the "Back up to a file" / "Restore from a file" rows. */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // This text says what a backup holds and leaves out; keep it in line with what the backup
        // action writes.
        T(
            "Saves Favorites, My list, history, continue watching and settings. " +
                "Your login and PIN are never included.",
            13, C.dim, maxLines = 3, modifier = Modifier.padding(bottom = 6.dp))
        opt("Back up to a file", "", SaveBackupAction(item, saveLauncher, scope, ctx))
        opt("Restore from a file", "", {
            // Try the system file picker; if launching it fails, restore from the
            // app's own folder instead.
            try { openLauncher.launch(arrayOf("application/json", "*/*")) }
            catch (e: Throwable) { scope.launch { restoreFromAppFolder(ctx) } }
        })
    }
}

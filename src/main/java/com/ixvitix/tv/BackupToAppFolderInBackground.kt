/*
 * Delegates straight to backupToAppFolder from a private suspend function, adding nothing else.
 */
package com.ixvitix.tv

import android.content.Context

private suspend fun backupToAppFolderInBackground(context: Context) {
    backupToAppFolder(context)
}

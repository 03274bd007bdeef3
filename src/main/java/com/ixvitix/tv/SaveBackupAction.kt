/*
 * Starts a backup save by asking the save launcher to create a document named mrtv-backup.json. If
 * launching throws, it writes the backup to the app folder instead. The launcher's result handling
 * lives with whoever created saveLauncher, not here.
 */
package com.ixvitix.tv

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveBackupAction(
                            private val thisItem: LazyItemScope,
                            private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
                            private val coroutineScope: CoroutineScope,
                            private val ctx: Context,
                        ) : () -> Unit {
                            override fun invoke() {
                                // Fall back to the app folder when no document picker can be launched
                                runCatching { saveLauncher.launch("mrtv-backup.json") }.onFailure {
                                    // The fallback runs in coroutineScope because
                                    // backupToAppFolder suspends. runCatching absorbs the launch
                                    // failure, so that failure never propagates out of invoke.
                                    coroutineScope.launch { backupToAppFolder(ctx) }
                                }
                            }
                        }

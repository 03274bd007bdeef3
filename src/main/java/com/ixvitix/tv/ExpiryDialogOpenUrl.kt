/*
 * Click handler that opens a URL through an external activity; if that launch fails, it shows the
 * URL instead of closing.
 */
package com.ixvitix.tv

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

/** Try to launch [url]; on failure reveal the URL. */
internal class ExpiryDialogOpenUrl(
    private val rowScope: RowScope,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val url: String,
    private val showUrl: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val failed = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isFailure
        if (failed) showUrl.value = true
        // Only dismisses while the URL is hidden, so a failure now or earlier keeps the dialog
        // open.
        if (!showUrl.value) onDismiss()
    }
}

/*
 * Callback that plays one channel through playCh, passing the channel list, prefs, context and a
 * setter that writes into previewCh.
 */
package com.ixvitix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

class FullGuidePlayChannel(
    private val ch: LiveStream,
    private val chans: List<LiveStream>,
    private val prefs: Prefs,
    private val ctx: Context,
    private val previewCh: MutableState<LiveStream?>
) : () -> Unit {
    override fun invoke() = playCh(chans, prefs, ctx, { previewCh.value = it }, ch)
}

/*
 * No-argument callback that writes its fixed recording into the shared menu state when invoked.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState

class RecordingMenuAction(
    private val recording: Recording,
    private val menu: MutableState<Recording?>,
) : () -> Unit {

    override fun invoke() {
        menu.value = recording
    }
}

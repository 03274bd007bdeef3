/*
 * Callback that opens the menu for one channel by storing it in menuFor.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

class FullGuideMenuOpener(
    private val ch: LiveStream,
    private val menuFor: MutableState<LiveStream?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = ch
    }
}

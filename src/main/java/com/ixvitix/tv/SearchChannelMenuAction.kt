/*
 * Builds a click handler that opens the channel menu for one stream.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import com.ixvitix.core.LiveStream

/**
 * Returns a lambda, so chMenu changes only when that lambda runs.
 */
internal fun openChannelMenu(stream: LiveStream, chMenu: MutableState<LiveStream?>) = { chMenu.value = stream }

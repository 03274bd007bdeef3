package com.ixvitix.tv

import androidx.compose.ui.focus.FocusRequester

/** Requests focus on [requester], ignoring any failure. */
internal suspend fun requestExpiryFocus(requester: FocusRequester) {
    // A failure, for example when the requester is not yet attached, is ignored.
    runCatching { requester.requestFocus() }
}

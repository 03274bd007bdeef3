package com.ixvitix.tv

import androidx.compose.runtime.MutableState

// SignOutAction — shows the sign-out confirmation (pinMode "signout").
class SignOutAction(

    private val pinMode: MutableState<String?>
) : () -> Unit {

    /**
     * Only opens the confirmation; invoke itself signs nothing out.
     */
    override fun invoke(): Unit {
      pinMode.value = "signout"
    }
}

package com.ixvitix.tv

import androidx.compose.runtime.MutableState

// LoginAction — switches pinMode to "login".
class LoginAction(

    private val pinMode: MutableState<String?>
) : () -> Unit {

    /**
     * Serves as a () -> Unit click handler; only switches pinMode.
     */
    override fun invoke(): Unit {
      pinMode.value = "login"
    }
}

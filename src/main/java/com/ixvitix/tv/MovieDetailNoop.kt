/*
 * A reusable no-argument callback whose invoke does nothing.
 */
package com.ixvitix.tv

private object MovieDetailNoop : () -> Unit { override fun invoke() {} }

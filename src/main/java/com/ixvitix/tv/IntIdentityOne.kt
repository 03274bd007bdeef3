/*
 * A private identity function object that returns each Int it receives unchanged.
 */
package com.ixvitix.tv

private object IntIdentityOne : (Int) -> Int { override fun invoke(i: Int) = i }

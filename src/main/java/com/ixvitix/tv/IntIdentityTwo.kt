/*
 * Same identity mapping as IntIdentityOne: each Int comes back unchanged.
 */
package com.ixvitix.tv

private object IntIdentityTwo : (Int) -> Int { override fun invoke(i: Int) = i }

/*
 * Returns the argument negated: 12 gives -12, and Int.MIN_VALUE stays unchanged.
 */
package com.ixvitix.tv

private object DrawerNegateFirst : (Int) -> Int {
    override fun invoke(
        value: Int,
    ): Int = -value
}

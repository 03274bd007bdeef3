/*
 * Negates its argument, so -7 becomes 7; Int.MIN_VALUE overflows to itself.
 */
package com.ixvitix.tv

private object DrawerNegateSecond : (Int) -> Int {
    override fun invoke(
        value: Int,
    ): Int = -value
}

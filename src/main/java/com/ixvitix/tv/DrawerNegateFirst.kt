package com.ixvitix.tv

private object DrawerNegateFirst : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Int> {
    /**
     * At Int.MIN_VALUE negation overflows and returns the same value.
     */
    override fun invoke(
        value: kotlin.Int,
    ): kotlin.Int = -value
}

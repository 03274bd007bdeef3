package com.ixvitix.tv

private object DrawerNegateSecond : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Int> {
    /**
     * Same overflow rule: Int.MIN_VALUE negates to itself, not a positive.
     */
    override fun invoke(
        value: kotlin.Int,
    ): kotlin.Int = -value
}

package com.ixvitix.tv

private object DrawerItemsEmptyType : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    /**
     * Every item reports the same null type, so all share one.
     */
    override fun invoke(
        it: kotlin.Any?,
    ): kotlin.Nothing? = null
}

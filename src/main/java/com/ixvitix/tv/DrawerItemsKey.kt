package com.ixvitix.tv

private class DrawerItemsKey(
    val key: (kotlin.Any?) -> kotlin.Any?,
    val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Maps a list index to its item's key; out-of-range indexes throw.
     */
    override fun invoke(
        it: kotlin.Int,
    ): kotlin.Any? = key(items[it])
}

package com.ixvitix.tv

private class DrawerItemsContentType(
    val contentType: (kotlin.Any?) -> kotlin.Any?,
    val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Index must lie within items, or the lookup throws.
     */
    override fun invoke(
        it: kotlin.Int,
    ): kotlin.Any? = contentType(items[it])
}

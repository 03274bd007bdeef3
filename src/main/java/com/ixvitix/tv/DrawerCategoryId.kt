package com.ixvitix.tv

/**
 * Widened to Any? so it fits a generic per-item selector slot.
 */
private object DrawerCategoryId : kotlin.jvm.functions.Function1<DrawerCat, kotlin.Any?> {
    override fun invoke(
        c: DrawerCat,
    ): kotlin.Any? = c.id
}

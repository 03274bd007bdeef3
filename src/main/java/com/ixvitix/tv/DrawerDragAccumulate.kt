/*
 * Adds each horizontal drag delta into a shared float holder, so others holding it see the running
 * total.
 */
package com.ixvitix.tv

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

private class DrawerDragAccumulate(
    val dx: Ref.FloatRef,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        d: Float,
    ) {
        dx.element += d
    }
}

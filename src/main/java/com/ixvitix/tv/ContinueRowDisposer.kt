/*
 * Effect result that removes the lifecycle observer from owner's lifecycle when the effect is
 * disposed.
 */
package com.ixvitix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ContinueRowDisposer(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}

/*
 * Compose effect cleanup for a preview player: on dispose it detaches the lifecycle observer, then
 * releases the player.
 */
package com.ixvitix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class PreviewDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it is not left attached once the player is released.
        owner.lifecycle.removeObserver(observer)
        player.release()
    }
}

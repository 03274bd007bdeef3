/*
 * A Coil image-load error callback that marks the poster as failed by setting the shared state to
 * true.
 */
package com.ixvitix.tv

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class PosterLoadFailed(private val failed: MutableState<Boolean>) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(error: AsyncImagePainter.State.Error) { failed.value = true }
}

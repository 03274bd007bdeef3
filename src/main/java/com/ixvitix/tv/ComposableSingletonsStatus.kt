/*
 * Holds two fixed silver labels for the status screen as BoxScope composable values on one object.
 */
package com.ixvitix.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content lambdas used by the status screen.
 */
internal object ComposableSingletonsStatus {
  internal val moreLabel: @Composable BoxScope.(Boolean) -> Unit = {
    T(
      text = "More",
      size = 14,
      color = C.silver,
      modifier = Modifier.padding(10.dp),
    )
  }
  /**
   * Size 15 with 12 dp padding adds 24 dp to each dimension.
   */
  internal val closeLabel: @Composable BoxScope.(Boolean) -> Unit = {
    T(
      text = "✕",
      size = 15,
      color = C.silver,
      modifier = Modifier.padding(12.dp),
    )
  }
}

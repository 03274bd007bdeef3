/*
 * Keeps the settings screen's fixed composable content as values on one object: an about block run
 * in a LazyItemScope that shows a logo, then three text lines of falling size, and three BoxScope
 * labels that differ only in text and padding.
 */
package com.ixvitix.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Content lambdas used by the settings screen.
 */
internal object ComposableSingletonsSettings {
  // About section: logo, version, site and help text.
  internal val aboutContent: @Composable LazyItemScope.() -> Unit = {
    Image(
      painter = painterResource(id = R.drawable.logo),
      contentDescription = "StreamBox",
      modifier = Modifier.size(180.dp).padding(bottom = 8.dp),
    )
    T(
      text = "StreamBox 1.1.0",
      size = 16,
    )
    T(
      text = "streambox.example",
      size = 14,
      color = C.silver,
    )
    T(
      text = "Need help or want to renew? Visit streambox.example.",
      size = 13,
      color = C.dim,
    )
  }
  /**
   * Padding of 10 dp on every side adds 20 dp to both the width and height around the size-14
   * text.
   */
  internal val showAllLabel: @Composable BoxScope.(Boolean) -> Unit = {
    T(
      text = "Show all",
      size = 14,
      color = C.silver,
      modifier = Modifier.padding(10.dp),
    )
  }
  /**
   * Same size, color and padding as showAllLabel, so only the text changes when one replaces the other.
   */
  internal val hideAllLabel: @Composable BoxScope.(Boolean) -> Unit = {
    T(
      text = "Hide all",
      size = 14,
      color = C.silver,
      modifier = Modifier.padding(10.dp),
    )
  }
  /**
   * At 8 dp per side, 16 dp is added around the arrow, which is 4 dp less than for the show and
   * hide labels.
   */
  internal val upArrowLabel: @Composable BoxScope.(Boolean) -> Unit = {
    T(
      text = "▲",
      size = 14,
      color = C.silver,
      modifier = Modifier.padding(8.dp),
    )
  }
}

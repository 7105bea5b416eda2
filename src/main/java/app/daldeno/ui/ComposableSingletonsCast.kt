/*
 * Keeps the cast UI's constant composable lambdas as single shared values; each renders one label
 * passed through tr.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCast {
  public val stopCastingButton: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("Stop casting"))
  }

  public val searchAgainButton: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("Search again"))
  }

  public val closeButton: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("Close"))
  }

  /**
   * Unlike the three above, this has no RowScope receiver, so it suits plain composable slots.
   */
  public val castToTvText: @Composable () -> Unit = @Composable {
    Text(text = tr("Cast to a TV"))
  }
}

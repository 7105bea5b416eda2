/*
 * Sets the shared drag offset to zero; DragReorder calls it when a drag is cancelled.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal class ResetDrag(private val dy: MutableState<Float>) : () -> Unit {
  override fun invoke() {
dy.value = 0f
  }
}

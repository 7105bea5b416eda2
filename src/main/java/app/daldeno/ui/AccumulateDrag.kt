/*
 * Consumes each drag event so other handlers skip it, then adds its vertical delta to the shared
 * offset.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class AccumulateDrag(private val dy: MutableState<Float>) : (PointerInputChange, Float) -> Unit {
  override fun invoke(ch: PointerInputChange, f: Float) {
ch.consume(); dy.value += f
  }
}

/*
 * Mirrors pointer hover into a shared Boolean: an endless loop sets it on Enter and clears it on
 * Exit.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal class HoverTracker(private val hovered: MutableState<Boolean>) {
  suspend operator fun AwaitPointerEventScope.invoke() {
    while (true) {
      // The Initial pass reads events before descendants can consume them, and nothing here
      // consumes.
      val event = awaitPointerEvent(PointerEventPass.Initial)
      when (event.type) {
        PointerEventType.Enter -> hovered.value = true
        PointerEventType.Exit -> hovered.value = false
        else -> {}
      }
    }
  }
}

/*
 * Runs tap detection with an empty tap callback, so a tap here performs no action of its own.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object UpNextTapHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(onTap = {})
  }
}

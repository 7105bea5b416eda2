/*
 * Handles vertical drags on one queue row through three handlers that share the dy offset: each
 * drag step adds to it, a cancel sets it back to zero, and drag end moves the row by the whole
 * number of rows dragged.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import app.daldeno.engine.Video

internal class DragReorder(private val at: Int, private val pb: app.daldeno.ui.Playback, private val v: Video, private val dy: MutableState<Float>, private val rowH: MutableState<Int>) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
detectVerticalDragGestures(
        onDragEnd = DropAt(at, pb, v, dy, rowH),
        onDragCancel = ResetDrag(dy),
        onVerticalDrag = AccumulateDrag(dy),
      )
  }
}

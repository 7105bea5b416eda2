/*
 * Turns vertical touch drags into either a swipe down that leaves fullscreen or, on the left or
 * right half, a brightness or media volume change. Each gesture waits for vertical touch slop and
 * consumes its drag changes. Level drags publish kind and level to a shared overlay, which finally
 * resets to null when the drag ends or is cancelled.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal class SideGestureHandler(
  private val touch: Boolean,
  private val fullscreen: Boolean,
  private val swipe: Boolean,
  private val sideGestures: Boolean,
  private val app: AppState,
  private val overlay: MutableState<Pair<String, Float>?>,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    if (touch && (fullscreen || (swipe && sideGestures))) {
      awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val centre =
          down.position.x >= size.width / 3f && down.position.x <= size.width * 2f / 3f
        // In fullscreen, centre touches, or any touch when swipe is off, only serve the exit
        // swipe.
        if (fullscreen && (centre || !swipe)) {
          // Swipe down to leave fullscreen
          awaitVerticalTouchSlopOrCancellation(down.id) { c, _ -> c.consume() }
            ?.let { s ->
            var total = 0f
            verticalDrag(s.id) { c ->
              total += c.position.y - c.previousPosition.y
              c.consume()
            }
            // total is net downward travel in pixels, and more than 60dp exits fullscreen.
            if (total > 60.dp.toPx()) app.setFull(false)
          }
          return@awaitEachGesture
        }
        if (!swipe || (!fullscreen && centre)) return@awaitEachGesture
        val left = down.position.x < size.width / 2
        val kind = if (left) "brightness" else "volume"
        val start =
          when (kind) {
            "brightness" -> app.platform.brightness()?.perceived()
            else -> app.platform.mediaVolume()
          } ?: return@awaitEachGesture
        val s = awaitVerticalTouchSlopOrCancellation(down.id) { c, _ -> c.consume() }
          ?: return@awaitEachGesture
        var v = start
        // Travel is the drag length for the whole 0 to 1 range, and dragging up raises the level.
        // On a 1000px-tall surface outside fullscreen travel is 1200px, so 120px up adds 0.1.
        val travel = size.height * (if (fullscreen) 0.8f else 1.2f)
        try {
          verticalDrag(s.id) { c ->
            v = (v - (c.position.y - c.previousPosition.y) / travel).coerceIn(0f, 1f)
            c.consume()
            when (kind) {
              "brightness" -> app.platform.setBrightness(v.actual())
              else ->
                app.platform.setMediaVolume(v)
            }
            overlay.value = kind to v
          }
        } finally {
          overlay.value = null
        }
      }
    }
  }
}

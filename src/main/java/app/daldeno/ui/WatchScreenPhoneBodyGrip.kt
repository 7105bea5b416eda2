/*
 * Moves the comments sheet with a vertical drag on its grip and decides on release whether to
 * close it. Each drag step shifts the shared `down` offset, clamped at zero, and feeds the running
 * drag total to a velocity tracker. On release, a long or fast drag clears `commentsOpen` and
 * later zeroes `down`; otherwise `down` springs back to zero. `tall` supplies the height for the
 * distance threshold.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drag grip atop the phone watch body: drag down to flick the comments sheet shut.
 */
internal class WatchScreenPhoneBodyGrip(
    private val scope: CoroutineScope,
    private val down:  Animatable<Float, AnimationVector1D>,
    private val tall:  MutableState<Float>,
    private val commentsOpen:  MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // Created once per pointer-input run and reset at each drag start, so every gesture's
            // velocity starts fresh.
            val vt = VelocityTracker()
            var acc = 0f
            detectVerticalDragGestures(
                onDragStart = { acc = 0f; vt.resetTracking() },
                onDragEnd   = {
                    val vy = vt.calculateVelocity().y
                    scope.launch {
                        // Closes past a quarter of the height or above 900 dp/s downward; with
                        // `tall` at 800, a 201 px drag closes.
                        val shut = down.value > tall.value * 0.25f || vy > 900.dp.toPx()
                        if (shut) {
                            // close the overlay first, then reset down without animation
                            commentsOpen.value = false
                            // Keeps the dragged offset in place for 400 ms after the overlay is
                            // told to close.
                            kotlinx.coroutines.delay(400)
                            down.snapTo(0f)
                        } else down.animateTo(0f, spring(0.85f, 500f), vy)
                    }
                },
                onDragCancel = { scope.launch { down.animateTo(0f) } },
                onVerticalDrag = { ch, dy ->
                    ch.consume(); acc += dy
                    vt.addPosition(ch.uptimeMillis, Offset(0f, acc))
                    // follow the drag, but never above the resting position
                    scope.launch { down.snapTo((down.value + dy).coerceAtLeast(0f)) }
                },
            )
    }
}

package app.daldeno.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * Player-box gestures: vertical drag pulls the page down into the mini player or
 * up into fullscreen, shrinking the box interactively.
 */
internal class WatchScreenPlayerBoxPull(
    private val touch:  Boolean,
    private val sheet:  Modifier?,
    private val onPull:  ((Float)  -> Unit)?,
    private val app:  AppState,
    private val onPullEnd:  ((Float)  -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // Gestures are skipped without touch or while a sheet modifier is set.
            if (!touch || sheet != null) return
            // lastT of 0 means no earlier sample. vel is smoothed in px/s as 0.6·old + 0.4·sample,
            // e.g. 10 px in 16 ms gives a 625 sample, so vel becomes 250.
            var acc = 0f; var vel = 0f; var lastT = 0L
            detectVerticalDragGestures(
                onDragStart = { acc = 0f; vel = 0f; lastT = 0L },
                onDragEnd = {
                    when {
                        // Passing 60 dp upward wins first. When onPullEnd is set, the 80 dp back
                        // check is never reached.
                        acc < -60.dp.toPx() -> { onPull?.invoke(-10000f); app.full = true }
                        onPullEnd != null -> onPullEnd.invoke(vel)
                        acc > 80.dp.toPx() -> app.back()
                    }
                },
                onDragCancel = { onPullEnd?.invoke(0f) },
                onVerticalDrag = { ch, dy ->
                    ch.consume()
                    val t = ch.uptimeMillis
                    if (lastT != 0L && t > lastT) vel = vel * 0.6f + 1000f * dy / (t - lastT) * 0.4f
                    lastT = t; acc += dy
                    // follow the finger only while below the start; upward drags report 0
                    // and commit fullscreen/back on release
                    val d = if (acc > 0f) dy else 0f
                    if (acc > 0f || dy < 0f) onPull?.invoke(d)
                },
            )
    }
}

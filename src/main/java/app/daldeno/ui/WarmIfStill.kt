package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import app.daldeno.engine.Video

// Prefetch a video's streams and infos when its card is pressed and held still.
// The press is tracked on the Initial pass, so events are seen before children
// consume them; `requireUnconsumed = false` lets an already consumed down count.
suspend fun AwaitPointerEventScope.warmIfStill(app: AppState, v: Video) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Yields false as soon as the finger lifts or slides past touch slop; a
    // timeout (null) means it stayed put for the whole 90 ms.
    val held = withTimeoutOrNull(90) {
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            // An event without the tracked pointer ends the gesture as not held.
            val c = ev.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull false
            // Lifted before the timer fired is a tap — not a hold.
            if (!c.pressed) return@withTimeoutOrNull false
            // Moving past touch slop is a scroll, not a hold.
            if ((c.position - down.position).getDistance() > viewConfiguration.touchSlop) return@withTimeoutOrNull false
        }
        true
    } ?: true
    // A tap or scroll never prefetches, and neither does a still hold while app.platform.metered()
    // is true.
    if (held && !app.platform.metered()) {
        Streams.prefetch(app.scope, v.id)
        Infos.prefetch(app.scope, v.id)
    }
}

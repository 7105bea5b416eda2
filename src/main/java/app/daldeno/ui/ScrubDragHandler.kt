package app.daldeno.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.min

/** Scrub-drag logic for touch. Accumulates fractional pixel deltas and backs the
 *  thumb off the end guard while dragging. */
internal class ScrubDragHandler(
     val touch: Boolean,
     val app: AppState,
     val player: SwitchPlayer,
     val scrub: MutableState<Pair<Long, Long>?>,
     val haptic: HapticFeedback,
) : PointerInputEventHandler {
     /**
      * Returning here installs no drag detector, so horizontal drags go unhandled.
      */
     override suspend fun PointerInputScope.invoke() {
             // Seek-drag scrub — touch devices only, not for live videos.
             if (!touch || app.playback.video?.live == true) return
             // These persist across gestures; onDragStart resets them from the current position.
             var target = 0L
             var accum = 0f
             var lastTick = 0L
             // Example: at 1000 px width on a ten-minute video the window is 90 s, so a 250 px
             // drag moves 22.5 s; on a 30 s video full width spans the whole video.
             detectHorizontalDragGestures(
                     onDragStart = {
                             target = player.state.value.positionMs; accum = 0f; lastTick = target
                             scrub.value = target to 0L
                     },
                     onDragEnd = {
                             scrub.value?.let { (t, off) -> if (off != 0L) player.seekTo(t) }
                             scrub.value = null
                     },
                     onDragCancel = { scrub.value = null },
                     onHorizontalDrag = { change, dx ->
                             change.consume()
                             val dur = player.state.value.durationMs
                             if (dur <= 0 || size.width <= 0) return@detectHorizontalDragGestures
                             // a full-width drag spans at most 90 s
                             val window = min(90_000L, dur)
                             accum += dx
                             // fractional offset since drag start, mapped across window
                             val raw = target + (accum / size.width * window).toLong()
                             val posMs = raw.coerceIn(0, maxOf(0, dur - 500))
                             // back the thumb off the end guard so it doesn't stick there
                             if (posMs != raw) accum = ((posMs - target).toFloat() / window) * size.width
                             scrub.value = posMs to (posMs - target)
                             if (kotlin.math.abs(posMs - lastTick) >= 5_000) {
                                     // Fires after each 5 s of clamped movement since the last
                                     // tick, in either direction.
                                     lastTick = posMs
                                     haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                             }
                     },
             )
     }
}

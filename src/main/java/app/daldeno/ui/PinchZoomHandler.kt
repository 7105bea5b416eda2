/*
 * Watches each touch gesture for a two-finger pinch and flips the shared zoom flag at most once
 * per gesture when the pinch passes a threshold. Events are read in the Initial pass and consumed
 * while two or more pointers are pressed. zoomNote is bumped and a haptic fires only when the flag
 * actually changes.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch-to-zoom haptic + state: toggles zoom once per gesture when the pinch
 *  crosses the threshold. */
internal class PinchZoomHandler(
     val pinchHaptic: HapticFeedback,
     val zoom: MutableState<Boolean>,
     val zoomNote: MutableState<Int>,
) : PointerInputEventHandler {
     override suspend fun PointerInputScope.invoke() {
             awaitEachGesture {
                 awaitFirstDown(requireUnconsumed = false)

                 // Running product of the per-event zoom factors, starting at no scale. For
                 // example, factors 1.05 then 1.08 give about 1.134, which passes the upper bound.
                 var cumulative = 1f
                 var committed = false
                 do {
                         val event = awaitPointerEvent(PointerEventPass.Initial)
                         if (event.changes.count { it.pressed } >= 2) {
                             cumulative *= event.calculateZoom()
                             event.changes.forEach { it.consume() }
                             // Outside 0.88 to 1.12 the pinch commits once, and committed stops a
                             // later reversal in the same gesture from toggling back.
                             if (!committed && (cumulative > 1.12f || cumulative < 0.88f)) {
                                 val wantZoom = cumulative > 1f
                                 if (wantZoom != zoom.value) {
                                     zoom.value = wantZoom
                                     zoomNote.value++
                                     pinchHaptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                                 }
                                 committed = true
                             }
                         }
                 } while (event.changes.any { it.pressed })
             }
     }
}

/*
 * Turns a vertical drag into the cover's drop. Each step snaps drop by the drag amount, while a
 * VelocityTracker follows the running offset. On release, nowPlayingDropEnd settles the drop with
 * the vertical velocity, or with zero if the drag is cancelled.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NowPlayingPullDownHandler(private val scope: CoroutineScope, private val drop: Animatable<Float, AnimationVector1D>, private val fling: Float, private val haptic: HapticFeedback, private val app: AppState, private val tall: MutableState<Float>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                val tracker = VelocityTracker()
                var dragY = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragY = 0f; tracker.resetTracking() },
                    onDragEnd = { nowPlayingDropEnd(scope, drop, fling, haptic, app, tall, tracker.calculateVelocity().y) },
                    onDragCancel = { nowPlayingDropEnd(scope, drop, fling, haptic, app, tall, 0f) },
                ) { change, amount ->
                    change.consume(); dragY += amount
                    // The tracker gets the cumulative dragY, which resets with it on each drag
                    // start, because velocity is computed from successive positions.
                    tracker.addPosition(change.uptimeMillis, Offset(0f, dragY))
                    // Floored at zero, so drop 10 with amount -25 snaps to 0, not -15.
                    scope.launch { drop.snapTo((drop.value + amount).coerceAtLeast(0f)) }
                }
    }
}

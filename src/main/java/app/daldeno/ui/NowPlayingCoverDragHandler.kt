package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker

import app.daldeno.engine.Song

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The layered drag on the artwork — the one finger that has to mean two jobs. A
 * **vertical** drag *drops* the cover (tracked by [drop], settled on release by
 * nowPlayingDropEnd); a **horizontal** drag *skips songs* sideways, with the album art
 * swiping and rubber-banding when there's no queue on that side. The axis is decided by
 * whichever direction has moved further, then the whole drag locks to it — so a
 * downward drop never skips, and a swipe never drops.
 */
internal class NowPlayingCoverDragHandler(private val scope: CoroutineScope, private val skip: Animatable<Float, AnimationVector1D>, private val nextSong: Song?, private val pb: Playback, private val prevSong: Song?, private val fling: Float, private val s: Song, private val haptic: HapticFeedback, private val wide: MutableState<Float>, private val drop: Animatable<Float, AnimationVector1D>, private val app: AppState, private val tall: MutableState<Float>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                val tracker = VelocityTracker()
                var dragTotal = Offset.Zero
                var horizontal: Boolean? = null

                detectDragGestures(
                    onDragStart = { dragTotal = Offset.Zero; horizontal = null; tracker.resetTracking() },
                    onDragEnd = {
                        val velocity = tracker.calculateVelocity()
                        if (horizontal == true) nowPlayingSkipEnd(scope, skip, nextSong, pb, prevSong, fling, s, haptic, wide, velocity.x)
                        else nowPlayingDropEnd(scope, drop, fling, haptic, app, tall, velocity.y)
                    },
                    onDragCancel = {
                        if (horizontal == true) nowPlayingSkipEnd(scope, skip, nextSong, pb, prevSong, fling, s, haptic, wide, 0f)
                        else nowPlayingDropEnd(scope, drop, fling, haptic, app, tall, 0f)
                    },
                ) { change, offset ->
                    change.consume()
                    dragTotal = dragTotal + offset
                    if (horizontal == null) horizontal = abs(dragTotal.x) > abs(dragTotal.y)

                    tracker.addPosition(change.uptimeMillis, dragTotal)

                    scope.launch {
                        val f = skip.value + offset.x
                        // A direction with somewhere to go *follows* the finger (cover moves
                        // with it); one with nowhere to go (off the start, or off the end
                        // of the list) *barely* gives at all — a soft band, settled on
                        // release by nowPlayingSkipEnd.
                        val available = if (f < 0f) nextSong != null || pb.next != null else prevSong != null
                        if (horizontal == true) skip.snapTo((skip.value + offset.x * if (available) 1f else 0.3f).coerceIn(-wide.value, wide.value))
                        else drop.snapTo((drop.value + offset.y).coerceAtLeast(0f))
                    }
                }
    }
}

package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlin.ranges.rangeTo

@Composable
fun Track(
    progress: Float,
    fillColor: Color,
    onDrag: (Float) -> Unit,
    onDone: (Float) -> Unit,
    modifier: Modifier = Modifier,
    buffered: Float = 0f,
    chapterTicks: List<Float> = emptyList(),
    endThumb: (@Composable (Float) -> Unit)? = null,
    thumbStops: List<Float> = emptyList(),
    trackMax: Float = 1f,
    adSegments: List<Pair<ClosedFloatingPointRange<Float>, Color>> = emptyList(),
    contentDescription: String = "",
    stateDescription: String = "",
    idleColor: Color = Color(0x44FFFFFF),
    bufferedEnabled: Boolean = false
) {
    val hovered = remember { mutableStateOf(false) }
    val dragFrac = remember { mutableStateOf<Float?>(null) }
    val haptic = LocalHapticFeedback.current
    val emphasized = hovered.value || dragFrac.value != null
    // While a drag is active the drawn position follows the pointer, not the progress argument, so
    // the thumb never lags the finger.
    val liveProgress = dragFrac.value ?: progress
    BoxWithConstraints(
        modifier = modifier
            .height(24.dp)
            .semantics {
                if (contentDescription.isNotEmpty()) this.contentDescription = contentDescription
                if (stateDescription.isNotEmpty()) this.stateDescription = stateDescription
                // Reports the committed progress, not the drag fraction, always on a 0..1 scale
                // regardless of trackMax.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = progress.coerceIn(0f, 1f),
                    range = 0f..1f,
                    steps = 0
                )
                // Accessibility services set the scrub fraction directly.
                setProgress { to: Float ->
                    onDrag(to.coerceIn(0f, 1f)); onDone(to.coerceIn(0f, 1f)); true
                }
            }
            .pointerInput(Unit) {
                // Hover state is driven by enter/exit events only.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            PointerEventType.Enter -> hovered.value = true
                            PointerEventType.Exit -> hovered.value = false
                            else -> { /* no-op: only Enter/Exit drive hover */ }
                        }
                    }
                }
            }
            .pointerInput(Unit) {
                // Pointer x as a fraction of the track width.
                fun at(x: Float) = (x / size.width).coerceIn(0f, 1f)
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consumed so enclosing scroll or tap handlers do not also act on this press.
                    down.consume()
                    // A tap with no movement still seeks: onDrag and onDone both get this
                    // fraction.
                    var f = at(down.position.x)
                    dragFrac.value = f
                    onDrag(f)
                    while (true) {
                        // If the original pointer is absent from the event, the gesture ends and
                        // still reports onDone with the last fraction.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        // Release exits without reading the release position, so onDone receives
                        // the last pressed fraction.
                        if (!change.pressed) break
                        change.consume()
                        f = at(change.position.x)
                        dragFrac.value = f
                        onDrag(f)
                    }
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onDone(f)
                    // Cleared only after onDone, so the thumb stays at the dragged fraction until
                    // the parent has been handed the final value, then falls back to progress.
                    dragFrac.value = null
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        TrackContent(this, emphasized, thumbStops, trackMax, idleColor, endThumb, liveProgress, fillColor, bufferedEnabled, buffered, adSegments, chapterTicks, dragFrac)
    }
}

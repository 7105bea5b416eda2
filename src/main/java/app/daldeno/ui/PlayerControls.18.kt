package app.daldeno.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Track content: heat graph, buffered and played fill, segment bars, markers,
// the drag preview bubble and the thumb, laid out inside a BoxWithConstraints.
// Members used here but declared elsewhere:
//   private fun heatPath(pts: List<Float>, s: Size): Path
@Composable
private fun BoxWithConstraintsScope.TrackContent(
    pressed: Boolean,
    heatSamples: List<Float>,
    heatWidthFraction: Float,
    trackInactive: Color,
    preview: (@Composable (Float) -> Unit)?,
    fraction: Float,
    thumb: Color,
    rounded: Boolean,
    bufferedFraction: Float,
    segments: List<Pair<ClosedFloatingPointRange<Float>, Color>>,
    markerFractions: List<Number>,
    dragValue: MutableState<Float?>,
) {
    val trackHeight by animateDpAsState(
        targetValue = if (pressed) 5.dp else 3.dp,
        animationSpec = spring(stiffness = 600f),
    )
    val trackWidth = maxWidth
    val trackWidthPx = constraints.maxWidth

    // Heat graph above the track; fades in and grows from the track line while pressed.
    if (heatSamples.size >= 2) {
        val heatAlpha by animateFloatAsState(
            targetValue = if (pressed) 1f else 0f,
            animationSpec = tween(180),
        )
        if (heatAlpha > 0f) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(heatWidthFraction.coerceIn(0.05f, 1f))
                    .requiredHeight(HEAT_H)
                    // Bottom edge of the graph sits on the top edge of the track.
                    .offset(y = -(HEAT_H / 2 + trackHeight / 2))
                    .graphicsLayer {
                        alpha = heatAlpha
                        // With the origin at the bottom centre, the graph grows upward from the
                        // track line, from 30% to full height as it fades in.
                        scaleY = 0.3f + 0.7f * heatAlpha
                        transformOrigin = TransformOrigin(0.5f, 1f)
                    },
            ) {
                drawPath(
                    path = heatPath(heatSamples, size),
                    color = Color(0x47FFFFFF),
                )
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(trackHeight)
            .let { if (rounded) it.clip(RoundedCornerShape(50)) else it }
            .background(trackInactive),
    ) {
        if (bufferedFraction > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(bufferedFraction)
                    .height(trackHeight)
                    .background(Color(0x77FFFFFF)),
            )
        }
        // Drawn after the buffered fill so the played part covers it. Segments and markers come
        // later and sit on top of both.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(trackHeight)
                .background(thumb),
        )

        // Coloured segment bars, at least 3.dp wide.
        segments.forEach { (range, color) ->
            val start = range.start.coerceIn(0f, 1f)
            // A reversed range collapses to zero length here, so it still draws at the 3.dp
            // minimum width.
            val end = range.endInclusive.coerceIn(start, 1f)
            Box(
                Modifier
                    .offset(x = trackWidth * start)
                    .width(maxOf(3.dp, trackWidth * (end - start)))
                    .height(trackHeight)
                    .background(color),
            )
        }

        markerFractions.forEach { raw ->
            val m = raw.toFloat()
            // Markers within 1% of either end are skipped. The −1.dp offset centres the 2.dp mark
            // on its fraction.
            if (m in 0.01f..0.99f) {
                Box(
                    Modifier
                        .offset(x = trackWidth * m - 1.dp)
                        .width(2.dp)
                        .height(trackHeight)
                        .background(Color(0xCC000000)),
                )
            }
        }
    }

    val pending = dragValue.value
    if (preview != null && pending != null) {
        // Preview bubble centred over the drag position, kept inside the track width.
        Box(
            modifier = Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                val gapPx = 16.dp.roundToPx()
                val unclampedX = trackWidthPx * pending - placeable.width / 2f
                val x = unclampedX
                    .toInt()
                    .coerceIn(0, max(0, trackWidthPx - placeable.width))
                // Reporting a 0×0 size keeps the bubble from taking space in the box; it is drawn
                // above the track by its own height plus a 16.dp gap.
                layout(0, 0) { placeable.place(x, -placeable.height - gapPx) }
            },
        ) {
            preview(pending)
        }
    }

    val dotSize by animateDpAsState(
        targetValue = when {
            // An active drag takes precedence over a plain press.
            dragValue.value != null -> 20.dp
            pressed -> 14.dp
            else -> 12.dp
        },
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
    )
    // The thumb's position is not clamped, so at 0 or 1 half of it extends past the track.
    Box(
        modifier = Modifier
            .offset(x = trackWidth * fraction - dotSize / 2)
            .size(dotSize)
            .background(thumb, CircleShape),
    )
}

private val HEAT_H = 36.dp

package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

/**
 * Drives both the ring animation and the seconds label, so the two stay in step when this changes.
 */
private const val UP_NEXT_COUNTDOWN_MS = 5_000

/** Up-next overlay: countdown ring over the thumbnail, title / author, and cancel / play buttons. */
@Composable
private fun UpNextCard(state: AppState, video: Video, large: Boolean) {
    // Countdown progress from 0 to 1; restarts per video via the keyed remember and effect.
    val ring = remember(video.id) { Animatable(0f) }
    LaunchedEffect(video.id) {
        ring.animateTo(1f, tween(durationMillis = UP_NEXT_COUNTDOWN_MS, easing = LinearEasing))
    }

    // The empty pointerInput makes the scrim a hit-test target, so taps on the dimmed area stay on
    // the overlay and don't reach the content beneath.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Countdown label — "Up next · 5" ticking down alongside the ring.
            val remaining = ceil(
                (1f - ring.value) * UP_NEXT_COUNTDOWN_MS / 1000f,
            ).toInt().coerceAtLeast(0)
            // remaining is rounded up, so the label shows 5 at the start, reaches 0 only when the
            // ring completes, and is never negative. For example, ring 0.81 gives 0.19 × 5000 /
            // 1000 = 0.95 s, shown as 1.
            Text(tr("Up next") + " · " + remaining, color = Color(0xCCFFFFFF), style = MaterialTheme.typography.labelLarge)

            Spacer(Modifier.height(10.dp))

            // Thumbnail with the sweeping countdown ring drawn around its border,
            // beside the title / author.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .width(if (large) 168.dp else 112.dp)
                        .aspectRatio(16f / 9f),
                ) {
                    Thumb(video, state, Modifier.fillMaxSize(), 10)
                    // This Canvas is declared after Thumb, so it draws on top of the image.
                    Canvas(Modifier.fillMaxSize()) {
                        val corner = 10.dp.toPx()
                        val outline = Path().apply {
                            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(corner)))
                        }
                        val measure = PathMeasure().apply { setPath(outline, false) }
                        val arc = Path()
                        // The arc runs from the outline's start point for the fraction ring.value
                        // of its length. At 0 the segment is empty, and at 1 it is the full
                        // border.
                        measure.getSegment(0f, measure.length * ring.value, arc, true)
                        // The stroke is centred on the outline, so half of its 3dp width lies
                        // outside the thumbnail edge.
                        drawPath(arc, Red, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // With fill = false, the column can shrink so that long titles ellipsize instead
                // of pushing the thumbnail, but it doesn't stretch when the text is short.
                Column(Modifier.weight(1f, fill = false), horizontalAlignment = Alignment.Start) {
                    Text(
                        video.title,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (video.author.isNotEmpty()) {
                        Text(
                            video.author,
                            color = Color(0xB3FFFFFF),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Top alignment keeps the tops of both buttons level, because Play now is taller with
            // its icon.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { state.playback.cancelUpNext() },
                    border = BorderStroke(1.dp, Color(0x66FFFFFF)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("Don't start"), style = MaterialTheme.typography.labelMedium)
                        Text(tr("video"), style = MaterialTheme.typography.labelMedium)
                    }
                }
                Button(
                    onClick = { state.playback.playUpNext() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("Play now"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

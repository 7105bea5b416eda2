package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.SponsorBlock
import coil3.compose.AsyncImage
import kotlin.math.abs

@Composable
private fun SeekBar(
    state: AppState,
    playerState: PlayerState,
    overrideFraction: Float?,
    onSeek: (Float) -> Unit,
    onSeekFinished: (Float) -> Unit,
) {
    val durationMs = playerState.durationMs
    // Every fraction below divides by durationMs, so an unknown or zero duration draws only a
    // spacer of the bar's height.
    if (durationMs <= 0L) {
        Spacer(Modifier.height(24.dp))
        return
    }
    val positionMs = playerState.positionMs
    val chapters = state.playback.chapters
    val storyboard = state.playback.storyboard
    val live = state.playback.video?.live == true
    val details = state.playback.details
    val settings = state.store.settings.value
    val heat = details?.takeIf { settings.heatmap && !live }?.heat
    // A drag in progress overrides the player position; within 30 seconds of the live edge the
    // thumb sits at the end.
    val fraction = overrideFraction
        ?: if (live && durationMs - positionMs < 30_000L) 1f
        else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    // Near the live edge the bar counts as fully buffered.
    val buffered = if (live && durationMs - positionMs < 30_000L) 1f
        else (playerState.bufferedMs.toFloat() / durationMs).coerceIn(0f, 1f)
    val red = Red
    // The first chapter gets no marker. Heat span and sponsor segments are converted to fractions
    // of the duration.
    Track(
        fraction = fraction,
        color = red,
        onSeek = onSeek,
        onSeekFinished = onSeekFinished,
        modifier = Modifier.fillMaxWidth(),
        bufferedFraction = buffered,
        markers = chapters.drop(1).map { it.startMs.toFloat() / durationMs },
        heatPoints = heat?.points ?: emptyList(),
        heatSpan = (heat?.spanMs ?: 0L).toFloat() / durationMs,
        segments = if (live || !settings.sponsor) emptyList()
            else state.playback.segments.map { s ->
                (s.startMs.toFloat() / durationMs)..(s.endMs.toFloat() / durationMs) to
                    Color(SponsorBlock.color(s.category))
            },
        accessibilityLabel = tr("Seek bar"),
        accessibilityValue = tr("{a} of {b}").replace("{a}", app.daldeno.ui.durationMs(positionMs)).replace("{b}", app.daldeno.ui.durationMs(durationMs)),
        preview = if (live) null else { v ->
            val timeMs = (v * durationMs).toLong()
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (storyboard != null && !state.store.settings.value.hideThumbs) {
                    val frame = storyboard.frame(timeMs, durationMs)
                    val thumbWidth = 160.dp
                    // Keeps the storyboard's aspect ratio; coerceAtLeast(1) avoids dividing by a
                    // zero width. A 160×90 storyboard gives a 90dp-tall thumbnail.
                    val thumbHeight = thumbWidth * storyboard.height / storyboard.width.coerceAtLeast(1)
                    Box(
                        modifier = Modifier
                            .size(thumbWidth, thumbHeight)
                            .clip(RoundedCornerShape(6.dp))
                            .border(2.dp, Color.White, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The whole sprite sheet is laid out at full size (cols × rows tiles) and
                        // may overflow the clipped box, then is shifted so only one tile shows.
                        // For example, column 2, row 1 moves it 320dp left and one thumbHeight up.
                        AsyncImage(
                            model = frame.url,
                            contentDescription = null,
                            modifier = Modifier
                                .wrapContentSize(Alignment.TopStart, unbounded = true)
                                .requiredSize(thumbWidth * storyboard.cols, thumbHeight * storyboard.rows)
                                .offset(x = -thumbWidth * frame.col, y = -thumbHeight * frame.row),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
                val peakMs = heat?.peakMs
                // Hovering within 2 seconds or 1.2% of the duration, whichever is larger, of the
                // peak shows the peak label. A 10-minute video gives 7,200 ms; a 1-minute one
                // gives 2,000 ms.
                val near = peakMs != null && abs(timeMs - peakMs) <= maxOf(2_000L, durationMs * 12 / 1000)
                val label = if (near)
                    app.daldeno.ui.tr("Most replayed")
                else
                    chapters.lastOrNull { it.startMs <= timeMs }?.title
                // A null or empty label draws nothing.
                if (!label.isNullOrEmpty()) Text(
                    label,
                    Modifier
                        .widthIn(max = 220.dp)
                        .padding(top = 4.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    app.daldeno.ui.durationMs(timeMs),
                    Modifier
                        .padding(top = 2.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
            }
        },
    )
}

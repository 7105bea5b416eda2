/*
 * Renders time-synced lyrics as a column that scrolls to follow a song clock. rowsOf turns raw
 * lines into text rows and pause rows, each with a start and an end time. SyncedLyrics uses the
 * clock to pick the active row and lays all rows out in one column. It animates a scroll offset
 * for each row so the active row settles at a fixed anchor, and a drag adds a temporary offset on
 * top. Line and Pause read the clock while drawing, so the karaoke fill and the pause dots redraw
 * on each tick. rememberSongClock supplies that clock as a function that advances with frame time
 * from the last reported player position.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Lyrics
import app.daldeno.engine.Sys
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rows become active this many ms before their start, so the highlight and the scroll lead the
 * singer slightly.
 */
private const val LEAD_MS = 250L

// Turns synced lines into rows, adding pause rows for long stretches without sung text.
private fun rowsOf(lines: List<Lyrics.Line>): List<Row> = buildList {
    // Lines made only of note signs or whitespace, including empty lines, are dropped here and
    // only serve as end markers below.
    val synced = lines.filter { l -> l.text.isNotBlank() && l.text.any { it != '♪' && !it.isWhitespace() } }
    if (synced.isEmpty()) return@buildList
    // An intro longer than 4 s gets a pause row running from 0 to the first line.
    if (synced.first().ms > 4000) add(Row(0, synced.first().ms, "", true))
    synced.forEachIndexed { i, l ->
        val next = synced.getOrNull(i + 1)?.ms
        // Used when no marker line exists: 260 ms per character plus 900 ms, so a 20-character
        // line at 10000 ends at 16100.
        val readable = l.ms + l.text.length * 260L + 900
        // A following line with only notes or whitespace marks where the sung part ends.
        val raw = lines.firstOrNull { it.ms > l.ms && (next == null || it.ms < next) && it.text.all { c -> c == '♪' || c.isWhitespace() } }?.ms ?: readable
        // A pause row is added only if at least 4 s remain before the next line; with the next
        // line at 21000 and raw at 16100, rows 10000–16100 and 16100–21000 are added. Otherwise
        // the text row runs to the next line, and the last line runs for 6 s.
        val end = if (next != null && next - raw >= 4000) {
            add(Row(l.ms, raw, l.text, false)); add(Row(raw, next, "", true)); return@forEachIndexed
        } else next ?: (l.ms + 6000)
        add(Row(l.ms, end, l.text, false))
    }
}

@Composable
fun SyncedLyrics(
    lines: List<Lyrics.Line>,
    now: () -> Long,
    seek: (Long) -> Unit,
    footer: String,
    modifier: Modifier = Modifier,
    topOffset: Int = 45,
) {
    val rows = remember(lines) { rowsOf(lines) }
    // now() reads clock state, so this is re-evaluated on each tick but recomposes readers only
    // when the index changes; an empty list or a clock before the first row gives 0.
    val active by remember(rows) { derivedStateOf { rows.indexOfLast { it.ms <= now() + LEAD_MS }.coerceAtLeast(0) } }
    // One slot per row plus one for the footer; the measure block fills it and the scroll effect
    // reads it one frame later.
    val offsets = remember(rows) { FloatArray(rows.size + 1) }
    // Each child has its own scroll animation so rows can move with staggered delays.
    val scrollAnims = remember(rows) { List(rows.size + 1) { Animatable(0f) } }
    // Drag offset added on top of the synced scroll; 0 means the column follows the song.
    val userOffset = remember(rows) { Animatable(0f) }
    // Release time of the last drag, used only as a token: a drag start or a tap resets it so a
    // pending return does nothing.
    var idleAt by remember { mutableLongStateOf(0L) }
    // False until the first snap, so the initial position jumps instead of animating from 0.
    val placed = remember(rows) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(active, rows) {
        // Wait one frame so the layout has filled in the row offsets.
        withFrameMillis {}
        // Every row is placed with this value subtracted once its animation settles, which puts
        // the active row at the anchor.
        val target = offsets[active.coerceIn(0, offsets.size - 1)]
        if (placed.value) {
            // A distance over 1600 px, such as after a seek, snaps every row at once.
            val anchored = abs(scrollAnims[active].value - target) > 1600f
            scrollAnims.forEachIndexed { i, a ->
                val lag = if (anchored) 0L else (i - active + 1).coerceIn(0, 9) * 38L
                launch {
                    delay(lag)
                    if (anchored) a.snapTo(target) else a.animateTo(target, spring(0.78f, 260f))
                }
            }
        } else {
            scrollAnims.forEach { it.snapTo(target) }; placed.value = true
        }
    }
    val onBg = MaterialTheme.colorScheme.onBackground
    val style = MaterialTheme.typography.headlineSmall.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp, lineBreak = LineBreak.Heading)
    // While dragging, every line gets distance 0, so no line is blurred.
    val dragging = remember(rows) { derivedStateOf { abs(userOffset.value) > 2f } }.value
    val feather = with(LocalDensity.current) { 14.dp.toPx() }
    Layout(
        content = {
            rows.forEachIndexed { i, row ->
                val isActive = i == active
                if (row.gap) Pause(row, isActive, now)
                else Line(row, isActive, i < active, now, onBg, style, if (dragging) 0 else abs(i - active)) {
                    // A tap drops the drag offset, clears idleAt so a pending return is skipped,
                    // and seeks to the row start.
                    scope.launch { userOffset.animateTo(0f, spring(0.85f, 220f)) }
                    idleAt = 0L
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick); seek(row.ms)
                }
            }
            Text(footer, Modifier.padding(start = 24.dp, top = 24.dp, bottom = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        },
        modifier = modifier
            .clipToBounds()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // Offscreen compositing lets this DstIn gradient mask only the column's own
                // pixels, fading the top 10% and the bottom 18% to transparent.
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.10f to Color.Black,
                        0.82f to Color.Black,
                        1f to Color.Transparent,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
            .pointerInput(rows) {
                detectVerticalDragGestures(
                    onDragStart = { idleAt = 0L },
                    onDragEnd = {
                        val releasedAt = Sys.nowMs()
                        idleAt = releasedAt
                        // Return to the synced position unless the user dragged again meanwhile.
                        scope.launch {
                            delay(3000L)
                            if (idleAt == releasedAt) userOffset.animateTo(0f, spring(0.85f, 220f))
                        }
                    },
                ) { c, dy ->
                    c.consume()
                    // Deltas are added without bounds, so the column can be dragged any distance.
                    scope.launch { userOffset.snapTo(userOffset.value + dy) }
                }
            }
    ) { measurables, cst ->
        val anchor = topOffset.dp.toPx() + feather
        // Children are measured with unbounded height so each keeps its natural height; the
        // running sum makes offsets[i] the top of child i in the unscrolled column.
        val placeables = measurables.map { it.measure(cst.copy(minHeight = 0, maxHeight = Constraints.Infinity)) }
        var y = 0f
        placeables.forEachIndexed { i, p ->
            offsets[i] = y
            y += p.height
        }
        // In a parent with unbounded height, the column takes its full content height.
        val h = if (cst.hasBoundedHeight) cst.maxHeight else y.roundToInt()
        layout(cst.maxWidth, h) {
            // Child i lands at anchor + offsets[i] - scroll value + drag offset.
            placeables.forEachIndexed { i, p ->
                p.placeRelative(0, (anchor + offsets[i] - scrollAnims[i].value + userOffset.value).roundToInt())
            }
        }
    }
}

@Composable
private fun Line(
    row: Row,
    isActive: Boolean,
    isPast: Boolean,
    now: () -> Long,
    onBg: Color,
    style: TextStyle,
    dist: Int,
    onTap: () -> Unit,
) {
    val a by animateFloatAsState(if (isActive) 1f else 0f, tween(420, easing = Motion.standard))
    // Blur grows by 0.9 dp for each row of distance from the active row, capped at 4 rows.
    val blur by animateFloatAsState(min(dist, 4) * with(LocalDensity.current) { 0.9.dp.toPx() }, tween(600, easing = Motion.standard))
    val hover by animateFloatAsState(if (isActive) 1f else 0.94f, spring(0.75f, 220f))
    val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The fill duration is 230 ms per character plus 500, at most the row length minus 120 ms, and
    // at least 400 ms; 20 characters in a 6100 ms row gives min(5980, 5100) = 5100.
    val lengthMs = remember(row) { max(min(row.end - row.ms - 120, row.text.length * 230L + 500), 400L) }
    val feather = with(LocalDensity.current) { 14.dp.toPx() }
    val src = remember { MutableInteractionSource() }
    Text(
        row.text,
        Modifier
            .fillMaxWidth()
            .clickable(src, null, onClick = onTap)
            .padding(horizontal = 24.dp, vertical = 2.dp)
            .graphicsLayer {
                // Opacity rises from 0.38 for past lines, or 0.50 for other lines, up to 1 as a
                // reaches 1.
                val op = (if (isPast) 0.38f else 0.50f) + (1f - if (isPast) 0.38f else 0.50f) * a
                scaleX = hover; scaleY = hover; transformOrigin = TransformOrigin(0f, .5f)
                alpha = op
                val b = blur.roundToInt()
                // A blur below 0.5 px rounds to 0 and the effect is dropped.
                renderEffect = if (b > 0) BlurEffect(b.toFloat(), b.toFloat(), TileMode.Decal) else null
            }
            .drawWithContent {
                // This block comes after padding, so its coordinates match the text layout's
                // positions.
                val layout = textLayout.value ?: run { drawContent(); return@drawWithContent }
                if (!isActive) { drawContent(); return@drawWithContent }
                // sungChars is the fractional number of characters sung so far.
                val progress = ((now() - row.ms).toFloat() / lengthMs).coerceIn(0f, 1f)
                val sungChars = progress * row.text.length
                val r = Rect(0f, 0f, size.width, size.height)
                val canvas = drawContext.canvas
                // Dimmed copy underneath, then a full copy masked up to the sung position.
                canvas.saveLayer(r, Paint().apply { alpha = 0.45f }); drawContent(); canvas.restore()
                canvas.saveLayer(r, Paint()); drawContent()
                // Each visual line is handled on its own: sung lines keep the full copy, unsung
                // lines are cleared from it so only the dimmed copy shows, and the line in
                // progress gets a gradient mask.
                for (i in 0 until layout.lineCount) {
                    // With visibleEnd set, trailing whitespace is excluded, so the fill completes
                    // at the last visible character.
                    val s = layout.getLineStart(i); val e = layout.getLineEnd(i, true)
                    val rc = Rect(0f, layout.getLineTop(i), size.width, layout.getLineBottom(i))
                    if (sungChars >= e) continue
                    if (sungChars <= s) { drawRect(Color.Black, rc.topLeft, rc.size, blendMode = BlendMode.Clear); continue }
                    // The clamp keeps c within this visual line, so the positions are looked up on
                    // the right line.
                    val c = sungChars.toInt().coerceIn(s, e - 1)
                    val x = layout.getHorizontalPosition(c, true)
                    // This interpolates between characters c and c+1. With sungChars 12.4, x 100 and
                    // the next x 114, t = 105.6.
                    val t = x + (layout.getHorizontalPosition((c + 1).coerceAtMost(e), true) - x) * (sungChars - c)
                    // DstIn keeps the full copy left of t and fades it out over feather px on each
                    // side.
                    drawRect(
                        Brush.horizontalGradient(
                            0f to Color.Black, 1f to Color.Transparent,
                            startX = t - feather, endX = t + feather
                        ), rc.topLeft, rc.size, blendMode = BlendMode.DstIn
                    )
                }
                canvas.restore()
            },
        color = onBg,
        style = style,
        onTextLayout = { textLayout.value = it },
    )
}

@Composable
private fun Pause(row: Row, isActive: Boolean, now: () -> Long) {
    val a by animateFloatAsState(if (isActive) 1f else 0f, tween(Motion.MEDIUM))
    // An inactive pause is 18 dp tall, which also caps the 36 dp canvas, so the dot size and
    // spacing, which both follow size.height, shrink.
    Box(Modifier.padding(horizontal = 24.dp).height(if (isActive) 36.dp else 18.dp), Alignment.TopStart) {
        val ink = MaterialTheme.colorScheme.onBackground
        Canvas(Modifier.size(64.dp, 36.dp)) {
            val nowMs = now()
            // max(..., 1) avoids dividing by zero for a zero-length row.
            val progress = ((nowMs - row.ms).toFloat() / max(row.end - row.ms, 1L)).coerceIn(0f, 1f)
            // Fade out over the last stretch of the pause.
            val fade = if (progress > 0.92f) 1f - (progress - 0.92f) / 0.08f else 1f
            // The radius pulses by ±8%, one cycle about every 2.6 s.
            val breath = 1f + 0.08f * sin(nowMs / 420f)
            val r = size.height * 0.16f * (0.6f + 0.4f * a) * breath * fade
            repeat(3) { i ->
                val alpha = (0.3f + (3f * progress - i).coerceIn(0f, 1f) * 0.7f * a) * (0.5f + 0.5f * a)
                drawCircle(ink.copy(alpha = alpha), r, Offset(size.height * 0.30f + i * size.height * 0.62f, size.height / 2))
            }
        }
    }
}

@Composable
fun rememberSongClock(positionMs: Long, playing: Boolean, speed: Float): () -> Long {
    val clock = remember { mutableLongStateOf(positionMs) }
    // A change in position, play state or speed restarts this effect and cancels the previous
    // frame loop.
    LaunchedEffect(positionMs, playing, speed) {
        // Small corrections never move the clock backwards.
        val origin = if (abs(positionMs - clock.longValue) < 600L) max(positionMs, clock.longValue) else positionMs
        clock.longValue = origin
        if (!playing) return@LaunchedEffect
        // t0 is the first frame's time, so each frame sets the clock to origin plus elapsed time
        // scaled by speed.
        val t0 = withFrameMillis { it }
        while (true) withFrameMillis { clock.longValue = origin + ((it - t0) * speed).toLong() }
    }
    // The lambda is created once and reads state, so composition or drawing that calls it is
    // invalidated on each tick.
    return remember { { clock.longValue } }
}

/*
 * Builds the per-index row renderer for lyrics. Each row animates a highlight value from 0 to 1
 * over 380 ms when its index equals the current one. That value drives the row's scale and, for
 * synced lyrics, its color blend. Unsynced lyrics get plain body text with no click handling.
 */
package app.daldeno.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Lyrics

/** Строка текста песни. Текущая строка подсвечивается и чуть увеличивается (масштаб от левого
 *  края); прошедшие строки приглушены сильнее следующих. В синхронизированном тексте строка
 *  крупная и жирная и кликается: `readAt` сбрасывается, плеер перематывается к времени строки. */
internal fun LyricsLineItem(
    items: List<Lyrics.Line>,
    cur: Int,
    colors: ColorScheme,
    found: Lyrics.Found,
    app: AppState,
    readAt: MutableState<Long>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val line = items[i]
        val active = i == cur
        val lit by animateFloatAsState(if (active) 1f else 0f, tween(380, easing = Motion.standard))
        Text(
            text = line.text.ifEmpty { "♪" },
            modifier = Modifier.fillMaxWidth().then(
                (if (found.synced) Modifier.tvClickable(
                    shape = RoundedCornerShape(8.dp),
                ) {
                    // Resets the readAt timestamp to 0 before seeking, while drags elsewhere stamp
                    // it with the current time.
                    readAt.value = 0L
                    // Jumps playback to this line's own start time, line.ms.
                    app.player.seekTo(line.ms)
                } else Modifier),
            ).padding(
                horizontal = 4.dp,
                vertical = if (found.synced) 7.dp else 2.dp,
            ).graphicsLayer {
                // Scale grows linearly with the highlight: 1.0 when inactive, 1.06 when fully
                // active, and 1.03 halfway through the animation.
                val s = lit * 0.06f + 1f
                scaleX = s
                scaleY = s
                // The pivot sits at the left edge, vertically centered, so enlarging a line pushes
                // its text rightward instead of moving where it starts.
                transformOrigin = TransformOrigin(0f, 0.5f)
            },
            style = if (found.synced) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
            fontWeight = if (found.synced) FontWeight.Bold else null,
            color = if (!found.synced) colors.onBackground else lerp(
                colors.onSurfaceVariant.copy(if (i < cur) 0.45f else 0.7f),
                colors.onBackground,
                lit,
            ),
        )
}

package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PILL = Color(0x66000000)

@Composable
private fun TimePills(state: AppState, ps: PlayerState, scrubFraction: Float?, showRemaining: Boolean, onToggleRemaining: () -> Unit) {
    // While scrubbing, the time and chapter follow the drag rather than playback; e.g. a fraction
    // of 0.25 on a 200000 ms video shows 50000 ms.
    val shownPos = if (scrubFraction != null) (scrubFraction * ps.durationMs).toLong() else ps.positionMs
    var showChapters by remember { mutableStateOf(false) }
    val chapters = state.playback.chapters
    // Last chapter that starts at or before the shown position
    val chapterTitle = chapters.lastOrNull { it.startMs <= shownPos }?.title
    val isLive = state.playback.video?.live == true
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Live streams disable the remaining-time toggle, since this pill then shows only the LIVE
        // badge.
        Row(
            Modifier.height(28.dp).clip(CircleShape).background(PILL)
                .clickable(enabled = !isLive) { onToggleRemaining() }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isLive) {
                Box(Modifier.size(8.dp).background(red, CircleShape))
                Text(tr("LIVE"), Modifier.padding(start = 6.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            } else {
                // Remaining time is clamped at zero so a position past the duration never shows a
                // negative value after the "-" prefix.
                val text = if (showRemaining) "-" + durationMs((ps.durationMs - shownPos).coerceAtLeast(0)) else durationMs(shownPos)
                Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(" / " + durationMs(ps.durationMs), color = Color(0xB3FFFFFF), fontSize = 12.sp)
            }
        }
        // The chapter pill appears only when some chapter starts at or before the shown position
        // and has a non-empty title.
        if (!chapterTitle.isNullOrEmpty()) {
            Row(
                Modifier.height(28.dp).clip(CircleShape).background(PILL)
                    .clickable { showChapters = true }
                    .padding(start = 12.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Long titles are capped at 160dp and cut with an ellipsis to keep the pill on one
                // line.
                Text(chapterTitle, Modifier.widthIn(max = 160.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Sym.chevronRight.outline, null, Modifier.size(16.dp), tint = Color(0xB3FFFFFF))
            }
        }
    }
    // The sheet sits outside the Row, and its dismiss callback clears the flag so it can be
    // reopened.
    if (showChapters) ChaptersSheet(state) { showChapters = false }
}

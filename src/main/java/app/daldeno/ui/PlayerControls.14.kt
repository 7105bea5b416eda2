package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable
private fun TimeText(state: AppState, player: PlayerState, scrubFraction: Float?, onJumpToEnd: () -> Unit = {}) {
    // While scrubbing, the time follows the drag rather than playback, so 0.25 of a 240000 ms
    // video shows 60000 ms, and the chapter lookup below follows it too.
    val shownMs = if (scrubFraction != null) (scrubFraction * player.durationMs).toLong() else player.positionMs
    var chaptersOpen by remember { mutableStateOf(false) }
    // The current chapter — the last whose start is at or before the shown time.
    val chapter = state.playback.chapters.lastOrNull { it.startMs <= shownMs }
    // Tapping the chapter title opens the chapters sheet.
    Row(verticalAlignment = Alignment.CenterVertically) {
    val isLive = state.playback.video?.live == true
    if (isLive) {
        // Live: a LIVE pill instead of the "position / duration" time; the dot is red at the live edge.
        // Tapping it jumps to the live edge.
        val atLiveEdge = player.durationMs - player.positionMs < 30_000L
        // The pill is only tappable when 30 s or more behind the live edge; at the edge a tap does
        // nothing.
        Row(
            modifier = Modifier.clip(CircleShape).clickable(enabled = !atLiveEdge, onClick = onJumpToEnd)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("● ", color = if (atLiveEdge) Color(0xFFFF0033) else Color(0xFF9E9E9E), fontSize = 13.sp)
            Text(tr("LIVE"), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    } else {
    Text(
        "${durationMs(shownMs)} / ${durationMs(player.durationMs)}",
        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
    }
    // Nothing shows before the first chapter's start or when its title is empty.
    if (chapter != null && chapter.title.isNotEmpty()) {
        Text(
            " • ${chapter.title} ›",
            modifier = Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(4.dp)).clickable { chaptersOpen = true },
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
    }
    // Stays open across recompositions until its onClose clears the flag.
    if (chaptersOpen) ChaptersSheet(state, onClose = { chaptersOpen = false })
}

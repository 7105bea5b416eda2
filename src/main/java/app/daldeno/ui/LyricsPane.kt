package app.daldeno.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Lyrics
import app.daldeno.engine.Song
import app.daldeno.engine.Sys

/**
 * The lyrics of [s], looked up only when this shows. Timed lyrics follow the player (the active
 * line sits at the "Lyrics position" setting, a percentage of the height) and a tap on a line
 * seeks there; plain lyrics (and on TV, all lyrics) are a list.
 */
@Composable
internal fun LyricsPane(app: AppState, s: Song, modifier: Modifier = Modifier) {
    val found by produceState<Result<Lyrics.Found?>?>(null, s.id) { value = null; value = Result.success(Lyrics.find(s)) }
    val ps by app.player.state.collectAsState()
    val r = found ?: return Busy(modifier)
    val f = r.getOrNull() ?: return Empty(tr("No lyrics found for this song"))
    val footer = tr(if (f.source == "youtube") "Lyrics from YouTube Music" else "Lyrics come from LRCLIB")
    if (f.synced && !app.platform.tv) BoxWithConstraints(modifier) {
        SyncedLyrics(f.lines, rememberSongClock(ps.positionMs, ps.playing, app.playback.speed), { app.player.seekTo(it) }, footer,
            Modifier.fillMaxSize(), topOffset = (maxHeight.value * app.settings.lyricsAt / 100).toInt())
    } else {
        val lines = f.lines
        val cur = if (f.synced) lines.indexOfLast { it.ms <= ps.positionMs } else -1
        // A scroll by hand holds the list for a few seconds before it follows the song again.
        val readAt = remember(s.id) { mutableStateOf(0L) }
        val list = rememberLazyListState()
        val colors = MaterialTheme.colorScheme
        LaunchedEffect(list.isScrollInProgress) { if (list.isScrollInProgress) readAt.value = Sys.nowMs() }
        LaunchedEffect(cur) { if (cur > 0 && Sys.nowMs() - readAt.value > 4000) list.animateScrollToItem((cur - 2).coerceAtLeast(0)) }
        LazyColumn(modifier, list, PaddingValues(horizontal = 20.dp, vertical = 12.dp)) {
            items(lines.size, LyricsItemKey({ i, _ -> i }, lines), LyricsContentType(lines),
                LyricsLineItem(lines, cur, colors, f, app, readAt))
            item { Text(footer, Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

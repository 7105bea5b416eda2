package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Chapters ModalBottomSheet - list of the playback's chapters.
 * Highlights the active one. Tapping a row seeks there and closes the sheet.
 */
@Composable
fun ChaptersSheet(app: AppState, onClose: () -> Unit) {
    val player = app.player
    val state by player.state.collectAsState()
    val pos = state.positionMs
    val chapters = app.playback.chapters
    // Assumes chapters are sorted by startMs. The active one is the last that has already begun:
    // with starts 0, 60000 and 120000 and pos 90000, the second is picked. Before the first start,
    // nothing is highlighted.
    val current = chapters.lastOrNull { it.startMs <= pos }
    ModalBottomSheet(onDismissRequest = onClose) {
        Text(
            tr("Chapters"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            items(chapters) { ch ->
                val isActive = ch == current
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { player.seekTo(ch.startMs); onClose() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Integer division drops the sub-second part, so 90500 ms shows as 90 s. The
                    // fixed width keeps titles aligned across rows.
                    Text(
                        formatTime(ch.startMs / 1000),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.width(60.dp),
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                    )
                    Text(
                        ch.title.ifEmpty { tr("(untitled chapter)") },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                    )
                    if (isActive) {
                        Icon(Sym.play.outline, contentDescription = tr("Current"),
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun FullscreenButton(s: AppState, fs: Boolean) {
    // Keyed on fs so the cached lambda never flips a stale value. Each tap sets full to the
    // opposite of the fs it was drawn with.
    val enter: () -> Unit = remember(s, fs) { { s.full = !fs } }
    IconButton(onClick = enter) {
        Icon(
            (if (fs) Sym.fullscreenExit else Sym.fullscreen).fill,
            contentDescription = tr(if (fs) "Exit full screen" else "Full screen"),
            tint = Color.White,
        )
    }
}

@Composable
private fun CaptionsButton(s: AppState, state: PlayerState, onClick: () -> Unit) {
    val player = s.player
    val captions = s.playback.stream?.captions.orEmpty()
    // With no captions on the stream, the button is not composed at all.
    if (captions.isEmpty()) return
    // Keyed on state so each tap reads the current captions value; a stale capture would repeat
    // the same branch.
    val toggle: () -> Unit = remember(state, onClick, player, s) {
        {
            // Runs before the toggle, even when no caption choice is found below.
            onClick()
            if (state.captions != null) {
                player.setCaptions(null, null)
                s.store.settings.update { it.copy(subs = false) }
            } else {
                // When captionChoice gives null, captions stay off and the subs setting is left
                // unchanged.
                s.playback.captionChoice()?.let { (caption, lang) ->
                    player.setCaptions(caption, lang)
                    s.store.settings.update { it.copy(subs = true) }
                }
            }
        }
    }
    IconButton(onClick = toggle) {
        Icon(
            if (state.captions != null) Sym.closedCaption.fill else Sym.closedCaptionOff.outline,
            contentDescription = tr("Captions"),
            tint = Color.White,
        )
    }
}

/*
 * Shows one music album loaded by id as a single scrolling LazyColumn. The first item is a centred
 * header with the art, title, a tappable artist line, a combined meta line and the play buttons.
 * After it comes either an empty-state pair of items or one row per song.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.daldeno.engine.AlbumPage
import app.daldeno.engine.Music

/** An album of YouTube Music: its art, title and artist, play all and shuffle, and its songs. */
@Composable
fun AlbumScreen(app: AppState, id: String, title: String) =
    Loaded(id, title, tr("Couldn't open this album."), { Music.album(id) }) { AlbumPageList(app, it) }

@Composable
private fun AlbumPageList(app: AppState, page: AlbumPage) {
    val songs = page.songs
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Img(page.art, Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)))
                Text(page.title, Modifier.padding(top = 12.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                // The artist line shows whenever a name is present. Tapping it opens the artist
                // screen only when artistId is also non-empty; otherwise the tap does nothing.
                if (page.artist.isNotEmpty()) Text(page.artist,
                    Modifier.padding(top = 4.dp).tvClickable { if (page.artistId.isNotEmpty()) app.go(Screen.Artist(page.artistId, page.artist)) },
                    color = accent, style = MaterialTheme.typography.titleSmall)
                // Only the non-empty parts are joined, so no stray separator appears. Subtitle
                // "Album" and info "12 songs" give "Album · 12 songs", and an empty info leaves
                // just "Album".
                val meta = listOf(page.subtitle, page.info).filter { it.isNotEmpty() }.joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, Modifier.padding(top = 4.dp), textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The buttons appear only when there are songs to play. Both start at index 0, and
                // Shuffle passes a shuffled copy, so the list on screen keeps its order.
                if (songs.isNotEmpty()) Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ app.playback.playSongs(songs, 0) }) { Text(tr("Play all")) }
                    OutlinedButton({ app.playback.playSongs(songs.shuffled(), 0) }) { Text(tr("Shuffle")) }
                }
            }
        }
        // With no songs the page still shows the section title plus an empty message, so the
        // header is not left alone.
        if (songs.isEmpty()) {
            item(content = MusicScreenSingletons.EmptySongsSectionTitle)
            item(content = MusicScreenSingletons.NoSongsEmpty)
        } else {
            item(content = MusicScreenSingletons.SongsSectionTitle)
            // Each key puts the row index in front of the song id, so row 3 of song "abc" gives
            // "3:abc". The same song listed twice therefore still gets two distinct keys, which
            // LazyColumn requires.
            val key: (Int, Any?) -> Any = { i, s -> "$i:${(s as app.daldeno.engine.Song).id}" }
            items(songs.size, AlbumItemsIndexedKey(key, songs), AlbumItemsIndexedContentType(songs), AlbumItemsIndexedContent(songs, app, page))
        }
    }
}

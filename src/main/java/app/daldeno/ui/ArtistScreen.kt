/*
 * Shows one music artist loaded by id as a single LazyColumn. It has a header with picture, name,
 * audience and Shuffle/Radio buttons, then the top songs, one item per shelf, and a clipped about
 * text. The songs sit in state tied to the page, and the row content receives both the current
 * list and the holder.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.ArtistPage
import app.daldeno.engine.Music
import kotlinx.coroutines.launch

/** An artist of YouTube Music: picture, listeners, shuffle and radio, top songs, the shelves (albums, singles…) and about. */
@Composable
fun ArtistScreen(app: AppState, id: String, name: String) =
    Loaded(id, name, tr("Couldn't open this artist."), { Music.artist(id) }) { ArtistPageList(app, it) }

@Composable
private fun ArtistPageList(app: AppState, page: ArtistPage) {
    // The scope launches the suspend calls that start the artist mix or radio from button taps.
    val scope = rememberCoroutineScope()
    // The list is remembered per page, so a newly loaded page resets it. Because it is a mutable
    // state, any write to it recomposes the song rows.
    val songs = remember(page) { mutableStateOf(page.songs) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(page.art, 160)
                Text(page.name, Modifier.padding(top = 12.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                if (page.audience.isNotEmpty()) Text(page.audience, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button appears only when its id is present; with neither id the row is
                    // empty.
                    page.shuffleId?.let { sid -> Button({ scope.launch { playArtistMix(app, sid) } }) { Text(tr("Shuffle")) } }
                    page.radioId?.let { rid -> OutlinedButton({ scope.launch { playArtistRadio(app, rid) } }) { Text(tr("Radio")) } }
                }
            }
        }
        // Unlike the album page, an artist with no songs shows no songs section at all.
        if (songs.value.isNotEmpty()) {
            item(content = MusicScreenSingletons.SongsSectionTitle)
            // Keys combine index and song id, so row 0 of song "x" gives "0:x". They cannot
            // collide with the "shelf:" keys below.
            val key: (Int, Any?) -> Any = { i, s -> "$i:${(s as app.daldeno.engine.Song).id}" }
            items(songs.value.size, ArtistItemsIndexedKey(key, songs.value), ArtistItemsIndexedContentType(songs.value),
                ArtistItemsIndexedContent(songs.value, app, songs))
        }
        // Each shelf is a single item keyed by its title. Titles must therefore be distinct within
        // a page, because LazyColumn rejects duplicate keys.
        for ((title, cards) in page.shelves) item(key = "shelf:$title") { SectionTitle(title); CardRow(app, cards) }
        if (page.about.isNotEmpty()) item {
            SectionTitle(tr("About"))
            // The about text is cut to six lines with an ellipsis and has no way here to expand
            // it.
            Text(page.about, Modifier.padding(horizontal = 16.dp), maxLines = 6, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

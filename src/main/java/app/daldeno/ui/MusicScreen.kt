/*
 * Runs the Music tab's search and home lists. MusicScreen keeps the typed text apart from the
 * committed query. Typing changes only the field, while the search lambda commits a trimmed query,
 * records it, clears focus and bumps a try counter. produceState reloads the results whenever the
 * committed query or the counter changes, so a retry or a repeated search fetches again. The
 * LazyListScope helpers musicHome, songList and musicResults add the home sections or the results
 * to one LazyColumn.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Music
import app.daldeno.engine.MusicCard
import app.daldeno.engine.MusicResults
import app.daldeno.engine.Song
import kotlinx.coroutines.CancellationException

/**
 * The Music tab: the search field, then either the music home (recent searches, shuffle, liked
 * songs, the albums and artists you opened, recently played) or the results of the committed
 * search (artists, albums, songs).
 */
@Composable
fun MusicScreen(app: AppState) {
    val music by app.store.music.state.collectAsState()
    val text = rememberSaveable { mutableStateOf("") }
    var committed by rememberSaveable { mutableStateOf("") }
    // This counter exists only to restart produceState. Each search or retry increments it, even
    // when the query is unchanged.
    var tries by remember { mutableIntStateOf(0) }
    val focus = LocalFocusManager.current
    val search: (String) -> Unit = { q ->
        text.value = q
        committed = q.trim()
        app.store.rememberMusicSearch(q)
        focus.clearFocus()
        tries++
    }
    val results by produceState<Result<MusicResults>?>(null, committed, tries) {
        // Setting null first makes a new search show the spinner instead of the previous results.
        value = null
        // Failures become a failed Result, but cancellation is rethrown so a superseded search
        // stops instead of turning into an error.
        if (committed.isNotEmpty()) value = runCatching { Music.search(committed) }.onFailure { if (it is CancellationException) throw it }
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            text.value, { text.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            singleLine = true,
            placeholder = { Text(tr("Songs, artists, albums")) },
            leadingIcon = MusicScreenSingletons.SearchIcon,
            trailingIcon = {
                if (text.value.isNotEmpty()) IconButton({ text.value = ""; committed = "" }, content = MusicScreenSingletons.RemoveCloseIcon)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { if (text.value.isNotBlank()) search(text.value) }),
        )
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            // An empty committed query shows the home list whatever the results hold.
            if (committed.isEmpty()) musicHome(app, music, search)
            else when (val r = results) {
                null -> item { Busy() }
                else -> r.fold({ musicResults(app, it) }, {
                    // Retry bumps tries, which reruns produceState with the same query.
                    item { Problem(tr("Couldn't search. Check the connection and try again.")) { tries++ } }
                })
            }
        }
    }
}

/** Plays a found song on its own; the queue grows with songs like it. */
internal class MusicResultsListSongClick(private val app: AppState, private val song: Song) : () -> Unit {
    override fun invoke() = app.playback.playSongs(listOf(song), 0, single = true)
}

private fun LazyListScope.musicHome(app: AppState, music: app.daldeno.data.MusicData, search: (String) -> Unit) {
    val searches = music.searches
    if (searches.isNotEmpty()) item {
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(searches.size, MusicHomeKey({ it }, searches), MusicHomeContentType(MusicHomeNoContentType, searches), MusicHomeItem(searches, search))
        }
    }
    val liked = music.liked.map { it.song() }
    val recent = music.recent.map { it.song() }
    // With nothing liked, played or opened, the home shows the empty state and stops. The
    // recent-searches row added above still shows.
    if (liked.isEmpty() && recent.isEmpty() && music.opened.isEmpty()) {
        item(content = MusicScreenSingletons.MusicEmptyState)
        return
    }
    // Liked songs come first, and a song in both lists is kept once by id. Liked [a, b] and recent
    // [b, c] give [a, b, c] before shuffling.
    val mine = (liked + recent).distinctBy { it.id }
    if (mine.isNotEmpty()) item {
        FilledTonalButton({ app.playback.playSongs(mine.shuffled(), 0) }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(tr("Shuffle my songs"))
        }
    }
    songList(app, tr("Liked songs"), "liked", liked)
    if (music.opened.isNotEmpty()) item {
        SectionTitle(tr("Albums and artists you opened"))
        CardRow(app, music.opened.map { MusicCard(it.id, it.title, it.subtitle, it.art, it.kind) })
    }
    // Only the first 20 recent songs are listed, while shuffle draws from all of them.
    songList(app, tr("Listen again"), "recent", recent.take(20))
}

private fun LazyListScope.songList(app: AppState, title: String, key: String, songs: List<Song>) {
    if (songs.isEmpty()) return
    item { SectionTitle(title) }
    // Keys carry the section prefix, so a song in both liked and recent gets two distinct keys. A
    // tap plays the whole section starting at that row.
    items(songs.size, key = { "$key:${songs[it].id}" }) { i ->
        SongRow(app, songs[i], isCurrent = app.playback.song?.id == songs[i].id, onClick = { app.playback.playSongs(songs, i) })
    }
}

private fun LazyListScope.musicResults(app: AppState, m: MusicResults) {
    // The empty note shows when all three lists are empty; the section checks after it then add
    // nothing.
    if (m.artists.isEmpty() && m.albums.isEmpty() && m.songs.isEmpty()) item { Empty(tr("Nothing found")) }
    if (m.artists.isNotEmpty()) item { SectionTitle(tr("Artists")); CardRow(app, m.artists) }
    if (m.albums.isNotEmpty()) item { SectionTitle(tr("Albums")); CardRow(app, m.albums) }
    if (m.songs.isEmpty()) return
    item(content = MusicScreenSingletons.SongsSectionTitle)
    // The key joins the row index and the song id, so index 3 of a song with id X gives "3:X". A
    // song returned twice still gets unique keys.
    val key: (Int, Any?) -> Any = { i, s -> "$i:${(s as Song).id}" }
    items(m.songs.size, MusicResultsListKeyLambda(key, m.songs), MusicResultsListContentTypeLambda(m.songs)) { i ->
        MusicResultsListItem(this, i, m.songs, app)
    }
}

/** Artist or album cards in a row; a card opens its page. */
@Composable
internal fun CardRow(app: AppState, cards: List<MusicCard>) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cards are keyed by id, and each card gets its own action built from the app and that
        // card.
        items(cards, key = { it.id }) { c -> CardTile(c, CardTileAction(app, c)) }
    }
}

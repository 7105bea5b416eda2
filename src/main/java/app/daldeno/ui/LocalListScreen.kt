/*
 * Draws one local list from the library store, chosen by key. The key "playlists" gives a list of
 * playlists and returns early. "wl", "likes" or a playlist id give a list of videos with play-all,
 * plus rename and delete when the key names a stored playlist. Stored entries are mapped to videos
 * and indexed inside remember blocks keyed on the stored list, so the mapping repeats only when
 * that list changes. The header and the rows read the same videos list, so play-all starts from
 * the first row shown.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One of your own lists: watch later ("wl"), liked videos ("likes") or a playlist of yours (by its
 * id), each video with remove and, in a playlist, move up and down; "playlists" lists the
 * playlists themselves, the last changed first.
 */
@Composable
fun LocalListScreen(app: AppState, key: String) {
    val lib by app.store.lib.state.collectAsState()
    if (key == "playlists") {
        // The playlist id serves as each row's key.
        val lists = lib.playlists.entries.sortedWith(PlaylistByUpdatedDescending())
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item(content = playlistsLabel)
            if (lists.isEmpty()) item(content = emptyLabel)
            items(lists.size, key = { lists[it].key }) { i ->
                val (id, p) = lists[i]
                // Tapping a playlist opens this same screen with that playlist's id as the key.
                Column(Modifier.fillMaxWidth().tvClickable { app.go(Screen.Local(id)) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(p.title, style = MaterialTheme.typography.titleMedium)
                    Text(tr("{n} videos").replace("{n}", p.items.size.toString()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Returning here keeps the video-list path below from running for the "playlists" key.
        return
    }
    // pl is looked up for every key. An id with no stored playlist gives an empty title and no
    // videos.
    val pl = lib.playlists[key]
    val title = when (key) { "wl" -> tr("Watch later"); "likes" -> tr("Liked videos"); else -> pl?.title ?: "" }
    val metas = when (key) { "wl" -> lib.wl; "likes" -> lib.likes; else -> pl?.items.orEmpty() }
    val videos = remember(metas) { metas.map { it.video() } }
    // Each video carries its index, so a row knows its position in the list.
    val items = remember(videos) { videos.withIndex().toList() }
    val row = LocalListItem(items, app, videos, key, pl)
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(tr("{n} videos").replace("{n}", videos.size.toString()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ app.play(videos, 0) }, enabled = videos.isNotEmpty(),
                        content = ComposableSingletonsChannelScreens.playAllButtonContent)
                    if (pl != null) {
                        OutlinedButton({ renaming = true }, content = renameLabel)
                        TextButton({ deleting = true }, content = deleteLabel)
                    }
                }
            }
        }
        if (items.isEmpty()) item(content = emptyLabel)
        // Rows are keyed on video id, so a row keeps its state when others are removed or moved.
        items(items.size, key = { items[it].value.id }) { i -> row(this, i) }
    }
    // Renaming needs pl as well as the flag, since the dialog starts from the playlist's title.
    if (renaming && pl != null) NameDialog(tr("Rename"), pl.title, { renaming = false }) { app.store.renamePlaylist(key, it) }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        confirmButton = { TextButton({ deleting = false; app.store.deletePlaylist(key); app.back() }, content = deleteButtonLabel) },
        dismissButton = { TextButton({ deleting = false }, content = cancelDeleteLabel) },
        text = deletePlaylistText,
    )
}

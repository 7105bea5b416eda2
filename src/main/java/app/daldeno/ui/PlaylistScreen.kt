/*
 * Shows a playlist of the video service by its id. A Pager gets the first page from playlistPage,
 * which also supplies the title when none was passed in, and later pages from YouTube.browseMore.
 * Only Video items that are not members-only are listed and used by play all and save. The when
 * below chooses, in order, the error, busy, empty or grid view, and the header with the buttons
 * shows in all of them.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Item
import app.daldeno.engine.Page
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.engine.at
import app.daldeno.engine.continuationOf
import app.daldeno.engine.parseItems
import app.daldeno.engine.str
import app.daldeno.engine.text
import kotlinx.coroutines.launch

/** A playlist of the video service: its videos, paged, with play all, save (as one of your playlists) and share. */
@Composable
fun PlaylistScreen(app: AppState, id: String, title: String) {
    // Keyed on id; the passed title is replaced by the fetched one only when it is empty.
    var name by remember(id) { mutableStateOf(title) }
    val pager = remember(id) {
        Pager<Item>({ playlistPage(id).also { (t, _) -> if (name.isEmpty()) name = t }.second }, { YouTube.browseMore(it) })
    }
    LaunchedEffect(pager) { playlistScreenLoad(pager) }
    val scope = rememberCoroutineScope()
    // This filtered list is what play all, save and the grid all use.
    val videos = pager.items.filterIsInstance<Video>().filter { !it.members }
    val header: @Composable () -> Unit = {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(name, style = MaterialTheme.typography.headlineSmall)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ if (videos.isNotEmpty()) app.play(videos, 0) }, enabled = videos.isNotEmpty(),
                    content = ComposableSingletonsChannelScreens.playAllButtonContent)
                OutlinedButton({
                    // The new playlist starts with the first video, and each later one is added in
                    // order.
                    val key = app.store.newPlaylist(name, videos.firstOrNull())
                    for (v in videos.drop(1)) app.store.setInList(key, v, true)
                    app.toast(tr("Saved to your playlists"))
                }, enabled = videos.isNotEmpty()) { Text(tr("Save")) }
                OutlinedButton({ app.share(name, "https://www.youtube.com/playlist?list=$id") },
                    content = ComposableSingletonsChannelScreens.shareButtonContent)
            }
        }
    }
    when {
        // Retry runs the pager's load again in this screen's scope.
        videos.isEmpty() && pager.error != null -> Column { header(); Problem(pager.error!!) { scope.launch { pager.load() } } }
        // Busy also shows before the first load starts, so the empty message does not flash first.
        videos.isEmpty() && (pager.loading || !pager.started) -> Column { header(); Busy() }
        videos.isEmpty() -> Column { header(); Empty(tr("This playlist is empty")) }
        else -> ItemGrid(videos, app, loading = pager.loading, onMore = { playlistScreenLoadMore(pager) }, rows = true, header = header)
    }
}

/** The playlist's title and its first page of videos. */
private suspend fun playlistPage(id: String): Pair<String, Page<Item>> {
    // The playlist is fetched with the browse call, its id prefixed with "VL".
    val d = InnerTube.call("browse", mapOf("browseId" to "VL$id"))
    // The title comes from the metadata, else from the header's text, else stays empty.
    val title = d.at("metadata.playlistMetadataRenderer.title").str ?: d.at("header.playlistHeaderRenderer.title").text ?: ""
    val c = d.at("contents")
    return title to Page(parseItems(c), continuationOf(c))
}

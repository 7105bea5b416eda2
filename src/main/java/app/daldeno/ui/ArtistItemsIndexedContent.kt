/*
 * Returns a lazy-list item renderer for an artist's song rows, drawn without track numbers and
 * marked when the row's song is playing.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.daldeno.engine.Song

/**
 * A click plays whatever songs.value holds at click time, from the clicked index.
 */
internal fun ArtistItemsIndexedContent(
    items: List<Song>,
    app: AppState,
    songs: MutableState<List<Song>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
            items[index].let { t ->
                SongRow(app, t, null, app.playback.song?.id == t.id,
                onClick = {
                    app.playback.playSongs(songs.value, index)
                })
            }
}

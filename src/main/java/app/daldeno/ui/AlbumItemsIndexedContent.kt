/*
 * Returns a lazy-list item renderer that draws one album song row per index, numbered from one and
 * marked when its song id matches the playing song.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.daldeno.engine.AlbumPage
import app.daldeno.engine.Song

/**
 * A click plays page.songs from the clicked index, so that index must line up with items.
 */
internal fun AlbumItemsIndexedContent(
    items: List<Song>,
    app: AppState,
    page: AlbumPage,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
            items[index].let { t ->
                SongRow(app, t, index + 1, app.playback.song?.id == t.id, onClick = {
                    app.playback.playSongs(page.songs, index)
                })
            }
}

package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.daldeno.engine.AlbumPage
import app.daldeno.engine.Song

private class AlbumItemsIndexedContent(
    private val items: List<Song>,
    private val app: AppState,
    private val page: AlbumPage,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ):
        Unit =
            items[index].let { t ->
                SongRow(app, t, index + 1, app.playback.song?.id == t.id, onClick = {
                    app.playback.playSongs(page.songs, index)
                })
            }
}
